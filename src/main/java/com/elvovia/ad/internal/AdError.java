/*
 * Describes a failure inside the SDK as a type plus an optional message, throwable and causing
 * AdError, so errors can wrap one another into a chain. getRequestHeaders turns the message and
 * throwable into headers for an error beacon, and describe renders the whole chain as one line for
 * logs. Both pass free text through singleLine first.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

// SDK 內之 error, cause 為其原因之 error
public class AdError {
    @NonNull public final AdErrorType type;
    @Nullable public final String message;
    @Nullable public final Throwable throwable;
    @Nullable public final AdError cause;

    @NonNull
    public AdErrorType.Category getCategory() {
        return this.type.category;
    }

    // error beacon 送信時之 request header
    @NonNull
    public Map<String, String> getRequestHeaders() {
        final Map<String, String> headers = new HashMap<>();
        if (this.message != null) {
            // Flattened because HTTP header values may not contain CR or LF.
            headers.put("X-Error-Message", singleLine(this.message));
        }
        if (this.throwable != null) {
            headers.put("X-Error-Exception", this.throwable.getClass().getName());
            if (this.throwable.getMessage() != null) {
                headers.put("X-Error-Exception-Message", singleLine(this.throwable.getMessage()));
            }
        }
        return headers;
    }

    @NonNull
    public String describe() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.type.name()).append("(").append(this.type.code).append(")");
        if (this.message != null) {
            sb.append(": ").append(singleLine(this.message));
        }
        if (this.throwable != null) {
            sb.append(", exception: ").append(singleLine(this.throwable.toString()));
        }
        if (this.cause != null) {
            // Recurses down the cause chain. The chain is finite because cause is final and must
            // exist before the error that wraps it, so no cycle can form. For example, a wrapped
            // request failure reads "NAME(code): status 500, cause: OTHER(code)".
            sb.append(", cause: ").append(this.cause.describe());
        }
        return sb.toString();
    }

    @NonNull
    private static String singleLine(@NonNull String s) {
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    public AdError(@NonNull AdErrorType type) {
        this(type, null, null, null);
    }

    public AdError(@NonNull AdErrorType type, @Nullable String message) {
        this(type, message, null, null);
    }

    public AdError(@NonNull AdErrorType type, @Nullable Throwable throwable) {
        this(type, null, throwable, null);
    }

    public AdError(@NonNull AdErrorType type, @Nullable String message, @Nullable Throwable throwable, @Nullable AdError cause) {
        this.type = type;
        this.message = message;
        this.throwable = throwable;
        this.cause = cause;
    }
}
