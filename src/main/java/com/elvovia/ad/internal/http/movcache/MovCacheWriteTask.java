/*
 * Caches a shown ad's video resource using the shared AuxCacheWriteTask.store logic, with a
 * movie-specific file prefix and failure type. It takes the storage, HTTP client and error holder
 * from its cache.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.context.ShowableAd;
import com.elvovia.ad.internal.http.auxcache.AuxCacheWriteTask;

// 広告の video resource をキャッシュに保存する
public class MovCacheWriteTask implements Runnable {
    @NonNull public final MovieCache cache;
    @NonNull public final ShowableAd showableAd;

    @Override
    public void run() {
        final Resource video = this.showableAd.ad.videoResource;
        // local path のあるものは取得不要
        if (video == null || video.isPermanent) {
            return;
        }
        // The "mov-" prefix keeps the video's file name apart from an "aux-" file for the same
        // URL.
        AuxCacheWriteTask.store(this.cache.fileStorage, this.cache.httpClient, this.cache.pendingErrors,
                "mov-", video.url, AdErrorType.MOVIE_CACHE_DOWNLOAD_FAILED);
    }

    public MovCacheWriteTask(@NonNull MovieCache cache, @NonNull ShowableAd showableAd) {
        this.cache = cache;
        this.showableAd = showableAd;
    }
}
