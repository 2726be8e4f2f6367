/*
 * Immutable records describing one error beacon: the failing AdError, the beacon options of the ad
 * being shown, and optional details of that ad and its playback. The nested Options is what
 * AdEnvironment.createShowableAd builds from the request's slot id and format plus the check flag,
 * and ShowableAd carries it. A beacon request then pairs those Options with an error and whichever
 * of the ad, impression time, volume and player type are available.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.PlayerType;

// error beacon 之内容
public class BeaconRequestData {
    /**
     * The ad, impression time, volume and player type may each be null; only options and error are
     * required.
     */
    @Nullable public final Ad ad;
    @Nullable public final Long impressionTime;
    @NonNull public final Options options;
    @Nullable public final Boolean volume;
    @NonNull public final AdError error;
    @Nullable public final PlayerType playerType;

    public BeaconRequestData(@Nullable Ad ad, @Nullable Long impressionTime, @NonNull Options options,
                             @Nullable Boolean volume, @NonNull AdError error, @Nullable PlayerType playerType) {
        this.ad = ad;
        this.impressionTime = impressionTime;
        this.options = options;
        this.volume = volume;
        this.error = error;
        this.playerType = playerType;
    }

    // 表示中之廣告之 slot, format, ad check 之有無
    public static class Options {
        /**
         * Slot id and format are copied from the AdRequestInfo when AdEnvironment.createShowableAd
         * builds these options.
         */
        @NonNull public final String slotId;
        @NonNull public final FiveAdFormat adFormat;
        public final boolean checkEnabled;

        public Options(@NonNull String slotId, @NonNull FiveAdFormat adFormat, boolean checkEnabled) {
            this.slotId = slotId;
            this.adFormat = adFormat;
            this.checkEnabled = checkEnabled;
        }
    }
}
