/*
 * Downloads an OMID JavaScript library from the task's URL and caches its text in Storage under a
 * key derived from that URL, keeping the first copy stored. A failed request or a body that cannot
 * be read as text returns false. Otherwise the text goes into memory and a SaveStringTask is
 * queued on the storage IO thread.
 */
package com.elvovia.ad.internal.bgtask;

import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.StringNormalizer;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.SaveStringTask;
import com.elvovia.ad.internal.storage.Storage;
import com.elvovia.ad.internal.util.HttpResult;

// js lib file download 任務
public class OmidJsLibTask extends BackgroundTask {
    @NonNull public final String url;
    @NonNull public final HttpClient httpClient;
    @NonNull public final Storage storage;
    @NonNull public final AdLogger logger;

    @Override
    public boolean execute() throws Exception {
        // omid js lib download
        final HttpResult<HttpResponse> getResult = this.httpClient.get(this.url);
        if (!getResult.isSuccess) {
            String failureMessage = "omid js lib download failed with error " + getResult.error.describe();
            return false;
        }
        final String s = getResult.value.text();
        // A null body is logged as OMID_JS_LIB_DOWNLOAD_FAILED with no exception detail, and the
        // task then fails.
        if (s == null) {
            this.logger.logError(String.format("DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                    AdErrorType.OMID_JS_LIB_DOWNLOAD_FAILED.name(), "null", Log.getStackTraceString(null), "null"));
            return false;
        }
        // 存入 storage, 已存者不覆寫
        final Storage storage = this.storage;
        // The key puts omidjs- in front of the normalized URL, so each library URL maps to its own
        // entry in omidJsLibs.
        final String key = "omidjs-" + StringNormalizer.normalize(this.url);
        final long now = System.currentTimeMillis();
        synchronized (storage.lock) {
            // An existing entry wins. The task reports success without replacing the entry or
            // scheduling another save, and the update timestamp is left as it was.
            if (storage.omidJsLibs.containsKey(key)) {
                return true;
            }
            storage.omidJsLibs.put(key, s);
            storage.omidJsLibsUpdatedAtMs = now;
        }
        storage.ioThread.getHandler().post(new SaveStringTask(storage, key, s, now));
        return true;
    }

    public OmidJsLibTask(@NonNull String url, @NonNull HttpClient httpClient, @NonNull Storage storage, @NonNull AdLogger logger) {
        super(TaskType.OmidJsLibRequest);
        this.url = url;
        this.httpClient = httpClient;
        this.storage = storage;
        this.logger = logger;
    }
}
