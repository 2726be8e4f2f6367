/*
 * Uploads media user attributes and then persists them. execute turns each attribute into indexed
 * query parameters and sends a GET to the mua path. Only after a 200 response does it write the
 * serialized attributes into Storage's in-memory fields and queue a SaveDataTask on the storage IO
 * thread. A failure at any network step returns false before Storage is touched.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttribute;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributes;
import com.elvovia.ad.internal.storage.SaveDataTask;
import com.elvovia.ad.internal.storage.Storage;
import com.elvovia.ad.internal.util.HttpResult;
import com.elvovia.ad.internal.http.HttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// media user attributes 送信任務
public class MediaUserAttributeTask extends BackgroundTask {
    @NonNull public final MediaUserAttributes attributes;
    // url query generate
    @NonNull public final UrlBuilder urlBuilder;
    @NonNull public final HttpClient httpClient;
    @NonNull public final Storage storage;

    @Override
    public boolean execute() throws Exception {
        // query params
        final Map<String, String> params = new HashMap<>();
        this.urlBuilder.addCommonParams(params);
        final List<MediaUserAttribute> attributes = this.attributes.attributes;
        // Pairs are indexed by list position, so two attributes become k0, v0, k1 and v1. An empty
        // list sends only the common params.
        for (int i = 0; i < attributes.size(); ++i) {
            params.put("k" + i, attributes.get(i).key);
            params.put("v" + i, attributes.get(i).value);
        }
        // build url
        final String url = this.urlBuilder.buildUrl(
                new Uri.Builder()
                        .scheme("https")
                        .authority("data.adsdk.example"),
                "mua", params);
        // send request
        final HttpResult<HttpResponse> httpResult = this.httpClient.get(url);

        // check error
        if (!httpResult.isSuccess) {
            return false;
        }
        final HttpResponse response = httpResult.value;
        if (response.statusCode != 200) {
            return false;
        }
        // 送信成功後存入 storage
        final Storage storage = this.storage;
        final byte[] bytes = this.attributes.toBytes();
        // The same timestamp goes to the in-memory field and to the saved copy, so both record one
        // update time.
        final long now = System.currentTimeMillis();
        // When toBytes yields null nothing is stored, but the upload still counts as a success.
        if (bytes != null) {
            // Memory is updated under storage.lock first. The disk write is queued only
            // afterwards, outside the lock, on the IO thread's handler.
            synchronized (storage.lock) {
                storage.mediaUserAttributes = bytes;
                storage.mediaUserAttributesUpdatedAtMs = now;
            }
            storage.ioThread.getHandler().post(new SaveDataTask(storage, bytes, now));
        }
        return true;
    }

    public MediaUserAttributeTask(@NonNull MediaUserAttributes attributes, @NonNull UrlBuilder urlBuilder, @NonNull HttpClient httpClient, @NonNull Storage storage) {
        super(TaskType.MediaUserAttributeRequest);
        this.attributes = attributes;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.storage = storage;
    }
}
