/*
 * Reports success or failure with no value; the private constructor leaves only ok, whose error is
 * null, and failure, which carries the given AdError with isSuccess false.
 */
package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;

// 值無之結果
public class VoidResult {
    public final boolean isSuccess;
    @Nullable public final AdError error;

    @NonNull
    public static VoidResult ok() {
        return new VoidResult(true, null);
    }

    @NonNull
    public static VoidResult failure(@NonNull AdError error) {
        return new VoidResult(false, error);
    }

    private VoidResult(boolean isSuccess, @Nullable AdError error) {
        this.isSuccess = isSuccess;
        this.error = error;
    }
}
