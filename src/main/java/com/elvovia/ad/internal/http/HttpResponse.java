package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

// HTTP 之回應
public class HttpResponse {
    public final int statusCode;
    @NonNull public final byte[] body;

    @NonNull
    public String text() {
        return new String(this.body, StandardCharsets.UTF_8);
    }

    public HttpResponse(int statusCode, @NonNull byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
