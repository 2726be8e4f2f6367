/*
 * Logs an unexpected throwable with its stack trace at error level under the ErrorReporter tag.
 */
package com.elvovia.ad;

import android.util.Log;

import androidx.annotation.NonNull;

// 未預期之例外之報告
public class ErrorReporter {
    public static void report(@NonNull Throwable throwable) {
        Log.e("ErrorReporter", "Unexpected exception", throwable);
    }
}
