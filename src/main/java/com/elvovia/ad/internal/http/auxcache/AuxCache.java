/*
 * Owns the file storage, HTTP client and shared error holder used to cache an ad's non-video
 * resources, plus a handler bound to a dedicated background thread. Work such as AuxCacheWriteTask
 * posted to that handler runs one item at a time, off the caller's thread.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.PendingErrorHolder;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.storage.FileStorage;

// 広告の video 以外の resource のキャッシュ; 自身の thread で書き込む
public class AuxCache {
    @NonNull public final FileStorage fileStorage;
    @NonNull public final HttpClient httpClient;
    @NonNull public final PendingErrorHolder pendingErrors;
    @NonNull public final Handler handler;

    public AuxCache(@NonNull FileStorage fileStorage, @NonNull HttpClient httpClient, @NonNull PendingErrorHolder pendingErrors) {
        this.fileStorage = fileStorage;
        this.httpClient = httpClient;
        this.pendingErrors = pendingErrors;
        // The thread must be started before getLooper is called, or there is no looper to bind the
        // handler to.
        final HandlerThread thread = new HandlerThread("AuxCache");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }
}
