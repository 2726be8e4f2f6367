/*
 * Reports an ad error to the error-beacon endpoint. execute gathers query parameters from
 * UrlBuilder's common set, the request options, the current volume, the error and its cause chain,
 * and the optional ad and impression time. It builds an https URL with the path segment err and
 * sends it with the error's request headers. It returns true only when the exchange succeeds with
 * status 200 and leaves retries to the scheduler.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.beacon.BeaconRequestData;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorBeaconTask extends BackgroundTask {
    @NonNull public final BeaconRequestData beacon;
    @NonNull public final UrlBuilder urlBuilder;
    @NonNull public final HttpClient httpClient;
    @NonNull public final AdLogger logger;

    @Override
    public boolean execute() throws Exception {
        // query params
        final Map<String, String> params = new HashMap<>();
        final Ad ad = this.beacon.ad;
        final Long impressionTime = this.beacon.impressionTime;

        this.urlBuilder.addCommonParams(params);
        this.urlBuilder.addOptions(params, this.beacon.options);
        final Boolean volume = this.beacon.volume;
        // A null or true volume flag reports the live volume from audioState; only an explicit
        // false sends 0.0.
        params.put("v", this.urlBuilder.formatVolume(volume == null || volume ? this.urlBuilder.audioState.getVolume() : 0.0));

        final AdError adError = this.beacon.error;
        // c carries the error's category and dc its own type code, and both are read from the same
        // error object.
        params.put("c", "" + this.beacon.error.getCategory().toInt());
        params.put("dc", "" + adError.type.code);
        final List<Integer> causes = new ArrayList<>();
        // Walks the cause chain outward from the direct cause and collects each type code. The
        // top-level error is left out because dc already holds it.
        AdError errorCause = adError.cause;
        while (errorCause != null) {
            causes.add(errorCause.type.code);
            errorCause = errorCause.cause;
        }
        // Codes are joined with commas in chain order, so causes with codes 7 then 3 give
        // cause=7,3. An error without a cause sends no cause parameter at all.
        if (!causes.isEmpty()) {
            final StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(causes.get(0));
            for (int i = 1; i < causes.size(); ++i) {
                stringBuffer.append(",");
                stringBuffer.append(causes.get(i));
            }
            params.put("cause", stringBuffer.toString());
        }

        // Ad identity fields are sent only when the beacon is tied to an ad.
        if (ad != null) {
            params.put("t", ad.contentKey);
            params.put("at", "" + ad.createdAtMs);
            params.put("a", "" + ad.ccId.appId);
            params.put("av", "" + ad.ccId.appVersion);
            params.put("cr", "" + ad.ccId.countryRegion);
        }
        params.put("pt", "" + this.beacon.playerType);
        // it is sent only when an impression time was recorded, and chk only when the options
        // enable checking.
        if (impressionTime != null) {
            params.put("it", "" + impressionTime);
        }
        if (this.beacon.options.checkEnabled) {
            params.put("chk", "1");
        }

        // build url
        final String url = this.urlBuilder.buildUrl(
                new Uri.Builder()
                        .scheme("https")
                        .authority("bc2.adsdk.example"),
                "err", params);

        // The result is true only when the request succeeds and the status is exactly 200.
        final HttpResult<HttpResponse> httpResult = this.httpClient.post(url, "POST", this.beacon.error.getRequestHeaders());
        if (httpResult.isSuccess && httpResult.value.statusCode == 200) {
            return true;
        } else {
            return false;
        }
    }

    public ErrorBeaconTask(@NonNull BeaconRequestData beacon, @NonNull UrlBuilder urlBuilder, @NonNull HttpClient httpClient, @NonNull AdLogger logger) {
        super(TaskType.ErrorBeaconRequest);
        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.logger = logger;
    }
}
