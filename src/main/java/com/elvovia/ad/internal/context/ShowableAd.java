/*
 * Binds a LoadedAd to the request that produced it and the beacon options built for it;
 * AdEnvironment.createShowableAd is what constructs it.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.beacon.BeaconRequestData;

// the ad being shown, with its request and beacon options
public class ShowableAd {
    @NonNull public final LoadedAd loadedAd;
    @NonNull public final Ad ad;
    @NonNull public final AdRequestInfo requestInfo;
    @NonNull public final BeaconRequestData.Options options;

    public ShowableAd(@NonNull LoadedAd loadedAd, @NonNull AdRequestInfo requestInfo, @NonNull BeaconRequestData.Options options) {
        this.loadedAd = loadedAd;
        // Read out of loadedAd once, so ad and loadedAd.ad always refer to the same object.
        this.ad = loadedAd.ad;
        this.requestInfo = requestInfo;
        this.options = options;
    }
}
