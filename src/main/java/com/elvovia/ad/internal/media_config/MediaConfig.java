/*
 * Holds one parsed media configuration: the raw JSON text next to the values read from it, namely
 * deliverable slots, sound and native flags, WebView media ids, version, cache time, a preload
 * switch and optional third-party measurement settings. All fields are set once in the constructor
 * except soundEnabled, which is not final and can be changed afterwards.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class MediaConfig {
    @NonNull
    public final String jsonString;
    @NonNull
    public final List<SlotConfig> deliverableSlots;
    @NonNull
    public boolean soundEnabled;
    /**
     * May be null, so callers must check it before iterating.
     */
    @Nullable
    public final List<Integer> webViewMediaIds;
    /**
     * Null here means MoatInitializer treats Moat as disabled.
     */
    @Nullable
    public final ThirdPartyMediaFeature thirdPartyMediaFeature;
    public final boolean nativeMediaEnabled;
    public final int mediaVersion;
    public final long cacheTimeMillis;
    public final boolean preloadEnabled;

    public MediaConfig(
            @NonNull String jsonString, @NonNull List<SlotConfig> deliverableSlots,
            boolean soundEnabled, @Nullable List<Integer> webViewMediaIds,
            @Nullable ThirdPartyMediaFeature thirdPartyMediaFeature,
            boolean nativeMediaEnabled, int mediaVersion, long cacheTimeMillis, boolean preloadEnabled) {
        this.jsonString = jsonString;
        this.deliverableSlots = deliverableSlots;
        this.soundEnabled = soundEnabled;
        this.webViewMediaIds = webViewMediaIds;
        this.thirdPartyMediaFeature = thirdPartyMediaFeature;
        this.nativeMediaEnabled = nativeMediaEnabled;
        this.mediaVersion = mediaVersion;
        this.cacheTimeMillis = cacheTimeMillis;
        this.preloadEnabled = preloadEnabled;
    }

    @Override
    public String toString() {
        // Only the JSON, slots, sound flag, WebView ids and third-party features are printed;
        // native, version, cache time and preload are left out.
        return "MediaConfig{" +
                "jsonString='" + jsonString + '\'' +
                ", deliverableSlots=" + deliverableSlots +
                ", soundEnabled=" + soundEnabled +
                ", webViewMediaIds=" + webViewMediaIds +
                ", thirdPartyMediaFeature=" + thirdPartyMediaFeature +
                '}';
    }
}
