/*
 * Carries either a value or an AdError and is built only through the factories, since the
 * constructor is private. ok sets isSuccess with a value that may itself be null, while failure
 * and fromErrorType leave value null, so callers must test isSuccess rather than value to tell the
 * cases apart.
 */
package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;

// 成功時之值, 或失敗時之 error
public class HttpResult<T> {
    public final boolean isSuccess;
    @Nullable public final T value;
    @Nullable public final AdError error;

    @NonNull
    public static <T> HttpResult<T> ok(@Nullable T value) {
        return new HttpResult<>(true, value, null);
    }

    @NonNull
    public static <T> HttpResult<T> failure(@NonNull AdError error) {
        return new HttpResult<>(false, null, error);
    }

    @NonNull
    public static <T> HttpResult<T> fromErrorType(@NonNull AdErrorType type) {
        return failure(new AdError(type));
    }

    private HttpResult(boolean isSuccess, @Nullable T value, @Nullable AdError error) {
        this.isSuccess = isSuccess;
        this.value = value;
        this.error = error;
    }
}
