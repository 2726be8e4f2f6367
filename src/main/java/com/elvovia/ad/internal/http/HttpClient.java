/*
 * Performs a blocking HTTP request with HttpURLConnection and reads the whole response body into
 * memory. Every outcome becomes an HttpResult. Any status code, including 4xx and 5xx, is a
 * success holding the code and body, and only I/O or runtime exceptions become
 * HTTP_CLIENT_IO_EXCEPTION failures. The connection is disconnected on every path.
 */
package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.util.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// HttpURLConnection 之 HTTP 通信
public class HttpClient {
    public final int timeoutMs;

    @NonNull
    public HttpResult<HttpResponse> get(@NonNull String url) {
        // GET reuses post with no extra headers; the method name passed in decides the verb.
        return this.post(url, "GET", null);
    }

    @NonNull
    public HttpResult<HttpResponse> post(@NonNull String url, @NonNull String method, @Nullable Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The same limit applies to connecting and to each read; HttpURLConnection treats 0 as
            // no timeout.
            connection.setConnectTimeout(this.timeoutMs);
            connection.setReadTimeout(this.timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // This call sends the request, so the method, timeouts and headers must all be set
            // before it.
            final int statusCode = connection.getResponseCode();
            // Error statuses must be read from the error stream, because getInputStream throws for
            // them; getErrorStream can return null, e.g. when there is no body.
            final InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A null stream leaves the body empty instead of failing.
            if (in != null) {
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            // A 404 still returns ok here, so callers must check statusCode themselves, as
            // AuxCacheWriteTask.store does.
            return HttpResult.ok(new HttpResponse(statusCode, out.toByteArray()));
        } catch (IOException | RuntimeException e) {
            // The detail string names the method and URL, e.g. "GET <url>", and the exception is
            // kept as the cause.
            return HttpResult.failure(new AdError(AdErrorType.HTTP_CLIENT_IO_EXCEPTION, method + " " + url, e, null));
        } finally {
            if (connection != null) {
                // Runs on success and on failure; it is skipped only when opening the connection
                // itself threw.
                connection.disconnect();
            }
        }
    }

    public HttpClient(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
