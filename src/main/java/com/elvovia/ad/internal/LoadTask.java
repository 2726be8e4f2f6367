/*
 * Asks the ad-check server which ad to show for one selection and hands the decoded answer back.
 * run sends the slot, the format, the common parameters and the cc_ids of every cached entry in
 * the selection context, then reports to the callback. It reports a request error on transport
 * failure or a non-200 status, and an invalid-response error when the JSON or an enum name cannot
 * be read. Otherwise it passes on an AdCheckResult built from the reply.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdBuilder;
import com.elvovia.ad.internal.ad.CreativeCampaignId;
import com.elvovia.ad.internal.ad.FormatMapping;
import com.elvovia.ad.internal.ad.PlayerConfig;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.ad_check.AdCheckType;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.ad_check.ShowInformationType;
import com.elvovia.ad.internal.context.AdSelectionContext;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * AdCheck server にどの広告を表示するか問い合わせる (AdSelector が別スレッドで実行する)
 * 回答 (JSON): {"type": AdCheckType, "ad": 広告 (AD), "cc_id": {"a","av","cr"} (SELECTED_CACHED_AD),
 *   "show": [{"type": ShowInformationType, "ad" (FRESH_AD) / "cc_id" (CACHED_AD)}] (LAST)}
 * 広告: {"ad_id", "content_key", "created_at", "expiry", "cc_id", "formats": {format 名: format id},
 *   "main": url, "video": url (任意), "player_type": PlayerType (任意), "player_config": {} (任意)}
 */
public class LoadTask implements Runnable {
    @NonNull public final AdLoader loader;
    @NonNull public final AdSelectionContext context;
    @NonNull public final AdCheckCallback callback;

    @Override
    public void run() {
        // slot, format とキャッシュ済み広告の cc_id ("a-av-cr" を "," で連結)
        final Map<String, String> params = new HashMap<>();
        // The common parameters go in first; the keys added after them do not overlap, so none is
        // overwritten.
        this.loader.urlBuilder.addCommonParams(params);
        params.put("s", this.context.requestInfo.slotId);
        params.put("f", this.context.requestInfo.adFormat.name());
        final StringBuilder ccIds = new StringBuilder();
        for (AdEntry entry : this.context.adEntries) {
            final CreativeCampaignId ccId = entry.ad.ccId;
            // Each cached entry adds appId-appVersion-countryRegion, with a comma only between
            // entries: ids (1,2,3) and (4,5,6) give "1-2-3,4-5-6", and no cached entries give an
            // empty cc value.
            ccIds.append(ccIds.length() > 0 ? "," : "")
                    .append(ccId.appId).append('-').append(ccId.appVersion).append('-').append(ccId.countryRegion);
        }
        params.put("cc", ccIds.toString());
        // buildUrl sorts the parameters and swaps the scheme and authority when a base URL is
        // configured.
        final String url = this.loader.urlBuilder.buildUrl(
                new Uri.Builder().scheme("https").authority("check.adsdk.example"), "chk", params);

        final HttpResult<HttpResponse> httpResult = this.loader.httpClient.get(url);
        // Short-circuit evaluation keeps value from being read when the request itself failed; any
        // status other than 200 counts as a failure.
        if (!httpResult.isSuccess || httpResult.value.statusCode != 200) {
            // The message carries the status only when a response arrived; the transport error, if
            // there is one, becomes the cause.
            this.callback.onError(new AdError(AdErrorType.AD_CHECK_ERROR_REQUEST_FAILED,
                    httpResult.isSuccess ? "status " + httpResult.value.statusCode : null, null, httpResult.error));
            return;
        }
        final AdCheckResult result;
        try {
            final JSONObject json = new JSONObject(httpResult.value.text());
            // valueOf throws IllegalArgumentException for an unknown type name, which the catch
            // below reports as an invalid response.
            final AdCheckType type = AdCheckType.valueOf(json.getString("type"));
            List<ShowInformation> showInformations = null;
            // The show list is read only for LAST replies and stays null otherwise.
            if (type == AdCheckType.LAST) {
                showInformations = new ArrayList<>();
                final JSONArray show = json.getJSONArray("show");
                for (int i = 0; i < show.length(); ++i) {
                    final JSONObject info = show.getJSONObject(i);
                    final ShowInformationType infoType = ShowInformationType.valueOf(info.getString("type"));
                    // Only the field matching the candidate's type is parsed; the other is null.
                    showInformations.add(new ShowInformation(infoType,
                            infoType == ShowInformationType.FRESH_AD ? parseAd(info.getJSONObject("ad")) : null,
                            infoType == ShowInformationType.CACHED_AD ? parseCcId(info.getJSONObject("cc_id")) : null));
                }
            }
            // Likewise, ad is parsed only for AD and cc_id only for SELECTED_CACHED_AD, leaving
            // the rest null.
            result = new AdCheckResult(type,
                    type == AdCheckType.AD ? parseAd(json.getJSONObject("ad")) : null,
                    type == AdCheckType.SELECTED_CACHED_AD ? parseCcId(json.getJSONObject("cc_id")) : null,
                    showInformations);
        } catch (JSONException | IllegalArgumentException e) {
            this.callback.onError(new AdError(AdErrorType.AD_CHECK_ERROR_INVALID_RESPONSE, e));
            return;
        }
        // Called outside the try so that an exception thrown by the callback is not reported as an
        // invalid response.
        this.callback.onAdCheckResult(result);
    }

    @NonNull
    private static CreativeCampaignId parseCcId(@NonNull JSONObject json) throws JSONException {
        // A missing or non-integer key throws JSONException, which run turns into an
        // invalid-response error.
        return new CreativeCampaignId(json.getInt("a"), json.getInt("av"), json.getInt("cr"));
    }

    // 新しい広告を AdBuilder で組み立てる
    @NonNull
    private static Ad parseAd(@NonNull JSONObject json) throws JSONException {
        final AdBuilder builder = new AdBuilder();
        builder.adId = json.getString("ad_id");
        builder.contentKey = json.getString("content_key");
        builder.createdAtMs = json.getLong("created_at");
        builder.expiryMs = json.getLong("expiry");
        builder.ccId = parseCcId(json.getJSONObject("cc_id"));
        final JSONObject formats = json.getJSONObject("formats");
        // Each entry of formats maps a format name to an id and yields both a FormatMapping and a
        // FormatConfig with that id and every other field null.
        for (Iterator<String> keys = formats.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final int formatId = formats.getInt(key);
            builder.formatMappings.add(new FormatMapping(key, formatId));
            builder.formatConfigs.add(new FormatConfig(formatId, null, null, null, null));
        }
        builder.mainResource = Resource.fromUrl(json.getString("main"));
        // Optional keys are read only when present, so the builder keeps its defaults otherwise.
        if (json.has("video")) {
            builder.videoResource = Resource.fromUrl(json.getString("video"));
        }
        if (json.has("player_type")) {
            builder.playerType = PlayerType.valueOf(json.getString("player_type"));
        }
        if (json.has("player_config")) {
            // Only the key's presence is checked; a new PlayerConfig is set and the JSON object's
            // contents are not read.
            builder.playerConfig = new PlayerConfig();
        }
        return builder.build();
    }

    public LoadTask(@NonNull AdLoader loader, @NonNull AdSelectionContext context, @NonNull AdCheckCallback callback) {
        this.loader = loader;
        this.context = context;
        this.callback = callback;
    }
}
