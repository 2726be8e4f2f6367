/*
 * Downloads and saves every non-video resource of a shown ad, skipping any already stored. The
 * static store does the check-download-save sequence for one URL, and MovCacheWriteTask reuses it
 * for the video with its own prefix and error type. Failures are not thrown: they are written into
 * the shared PendingErrorHolder for someone else to read later.
 */
package com.elvovia.ad.internal.http.auxcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.PendingErrorHolder;
import com.elvovia.ad.internal.StringNormalizer;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.context.ShowableAd;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.util.HttpResult;

// 広告の video 以外の resource をキャッシュに保存する
public class AuxCacheWriteTask implements Runnable {
    @NonNull public final AuxCache cache;
    @NonNull public final ShowableAd showableAd;

    @Override
    public void run() {
        final Ad ad = this.showableAd.ad;
        for (Resource resource : ad.resources) {
            // video は MovieCache が保存する; local path のあるものは取得不要
            if (resource == null || resource.equals(ad.videoResource) || resource.isPermanent) {
                // Skipped entries never touch storage or the network.
                continue;
            }
            store(this.cache.fileStorage, this.cache.httpClient, this.cache.pendingErrors,
                    "aux-", resource.url, AdErrorType.AUX_CACHE_DOWNLOAD_FAILED);
        }
    }

    // 未保存なら取得して保存する; 失敗は PendingErrorHolder へ (MovCacheWriteTask も使う)
    public static void store(@NonNull FileStorage fileStorage, @NonNull HttpClient httpClient, @NonNull PendingErrorHolder pendingErrors,
                             @NonNull String prefix, @NonNull String url, @NonNull AdErrorType failureType) {
        // The file name is the prefix plus the normalized URL, so the same URL stored by aux and
        // movie tasks ends up in two separate files.
        final String fileName = prefix + StringNormalizer.normalize(url);
        final HttpResult<Boolean> exists = fileStorage.exists(fileName);
        // If the existence check itself fails, its error is kept and no download is attempted.
        AdError error = exists.error;
        // A file that already exists leaves error as the check's own error, so repeat runs do not
        // download again.
        if (exists.isSuccess && !exists.value) {
            final HttpResult<HttpResponse> result = httpClient.get(url);
            // Anything but exactly 200 counts as a failure, including other 2xx codes.
            if (!result.isSuccess || result.value.statusCode != 200) {
                // The message is prefixed with the status only when a response arrived, e.g.
                // "status 404: <url>". The transport error, if any, is passed as the last
                // argument.
                error = new AdError(failureType,
                        (result.isSuccess ? "status " + result.value.statusCode + ": " : "") + url, null, result.error);
            } else {
                // The save's error, if any, replaces the null error; a successful save leaves
                // nothing to report.
                error = fileStorage.save(fileName, result.value.body).error;
            }
        }
        // Only one error is held: a later failure overwrites an earlier one still in the holder.
        // The write is done under the holder's lock.
        if (error != null) {
            synchronized (pendingErrors.lock) {
                pendingErrors.error = error;
            }
        }
    }

    public AuxCacheWriteTask(@NonNull AuxCache cache, @NonNull ShowableAd showableAd) {
        this.cache = cache;
        this.showableAd = showableAd;
    }
}
