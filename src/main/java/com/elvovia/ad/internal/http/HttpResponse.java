/*
 * An immutable HTTP status code and raw body, as produced by HttpClient.
 */
package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

// HTTP 之回應
public class HttpResponse {
    public final int statusCode;
    @NonNull public final byte[] body;

    // the body as text; null unless the request succeeded (200)
    @Nullable
    public String text() {
        // Only exactly 200 yields text; for example 204 or 206 return null even though they are
        // successful statuses. The body is decoded as UTF-8.
        return this.statusCode == 200 ? new String(this.body, StandardCharsets.UTF_8) : null;
    }

    public HttpResponse(int statusCode, @NonNull byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
