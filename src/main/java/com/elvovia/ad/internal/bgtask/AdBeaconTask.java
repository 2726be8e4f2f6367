/*
 * Sends one ad beacon as an HTTP GET to the URL that UrlBuilder.buildBeaconUrl makes from the held
 * beacon data. execute returns true only when the request succeeds with status 200, so the
 * scheduler treats any other outcome as a failure it may retry.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.beacon.AdBeaconData;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.HttpResult;

public class AdBeaconTask extends BackgroundTask {
    @NonNull public final AdBeaconData beacon;
    @NonNull public final UrlBuilder urlBuilder;
    @NonNull public final HttpClient httpClient;

    @Override
    public boolean execute() throws Exception {
        // url 建構
        final String url = this.urlBuilder.buildBeaconUrl(this.beacon);
        final HttpResult<HttpResponse> result = this.httpClient.get(url);
        // A transport-level failure has no response to inspect, so it returns false before
        // result.value is read.
        if (!result.isSuccess) {
            return false;
        }
        final HttpResponse response = result.value;
        return response.statusCode == 200;
    }

    public AdBeaconTask(@NonNull AdBeaconData beacon, @NonNull UrlBuilder urlBuilder, @NonNull HttpClient httpClient) {
        super(TaskType.AdBeaconRequest);
        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
    }
}
