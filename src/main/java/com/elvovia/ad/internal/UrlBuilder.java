/*
 * Builds request and beacon URLs. addCommonParams supplies the user id and OS API level that
 * requests carry. buildUrl joins a caller's builder, path and parameters, optionally redirecting
 * to baseUrl, while buildBeaconUrl appends the common parameters to an existing beacon URL.
 * AudioState reads the music volume as a 0–1 fraction.
 */
package com.elvovia.ad.internal;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.beacon.AdBeaconData;
import com.elvovia.ad.internal.beacon.BeaconRequestData;
import com.elvovia.ad.internal.idfa.UserIdentity;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

// 送信 url 之組立
public class UrlBuilder {
    @NonNull public final UserIdentity userIdentity;
    @NonNull public final AudioState audioState;
    // null 以外時, 各 url 之 scheme 與 authority 以此代之
    @Nullable public final String baseUrl;

    public void addCommonParams(@NonNull Map<String, String> params) {
        params.put("u", this.userIdentity.userId);
        params.put("os", "" + Build.VERSION.SDK_INT);
    }

    public void addOptions(@NonNull Map<String, String> params, @NonNull BeaconRequestData.Options options) {
        params.put("s", options.slotId);
        params.put("f", options.adFormat.name());
    }

    @NonNull
    public String formatVolume(double volume) {
        // Locale.US keeps the decimal separator a dot whatever the device locale, so 0.4667
        // becomes "0.47".
        return String.format(Locale.US, "%.2f", volume);
    }

    @NonNull
    public String buildUrl(@NonNull Uri.Builder builder, @NonNull String path, @NonNull Map<String, String> params) {
        if (this.baseUrl != null) {
            final Uri base = Uri.parse(this.baseUrl);
            // Only the scheme and authority are replaced; the path and query built below are kept.
            builder.scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority());
        }
        // The path is appended as already encoded, so callers must pass it escaped.
        builder.appendEncodedPath(path);
        // Copying into a TreeMap emits the query in key order, such as cc, f, os, s, u for
        // LoadTask, so the same parameters always give the same URL.
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @NonNull
    public String buildBeaconUrl(@NonNull AdBeaconData beacon) {
        final Map<String, String> params = new TreeMap<>();
        this.addCommonParams(params);
        // Parameters already in the beacon URL are kept, and os and u are appended after them.
        final Uri.Builder builder = Uri.parse(beacon.url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    public UrlBuilder(@NonNull UserIdentity userIdentity, @NonNull AudioState audioState, @Nullable String baseUrl) {
        this.userIdentity = userIdentity;
        this.audioState = audioState;
        this.baseUrl = baseUrl;
    }

    // 端末之音量
    public static class AudioState {
        @NonNull public final Context context;

        public double getVolume() {
            final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Guards the division below when the stream reports no volume range.
            if (max <= 0) {
                return 0.0;
            }
            return (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
        }

        public AudioState(@NonNull Context context) {
            this.context = context;
        }
    }
}
