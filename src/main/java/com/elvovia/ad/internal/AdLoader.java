/*
 * Bundles the background queue, HTTP client, storage, logger and URL builder that loading and
 * tracking share, so one object can be handed to tasks such as LoadTask. sendTracking wraps a
 * tracking URL in AdBeaconData and enqueues an AdBeaconTask built with the shared urlBuilder and
 * httpClient, so the request is made by that task, not by sendTracking itself.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.beacon.AdBeaconData;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.storage.Storage;

// 通信と background task に要るもの
public class AdLoader {
    @NonNull public final TaskQueue backgroundTaskQueue;
    @NonNull public final HttpClient httpClient;
    @NonNull public final Storage storage;
    @NonNull public final AdLogger logger;
    @NonNull public final UrlBuilder urlBuilder;

    // tracking url を beacon として送る
    public void sendTracking(@NonNull String url) {
        this.backgroundTaskQueue.enqueue(new AdBeaconTask(new AdBeaconData(url), this.urlBuilder, this.httpClient));
    }

    public AdLoader(@NonNull TaskQueue backgroundTaskQueue, @NonNull HttpClient httpClient, @NonNull Storage storage,
                    @NonNull AdLogger logger, @NonNull UrlBuilder urlBuilder) {
        this.backgroundTaskQueue = backgroundTaskQueue;
        this.httpClient = httpClient;
        this.storage = storage;
        this.logger = logger;
        this.urlBuilder = urlBuilder;
    }
}
