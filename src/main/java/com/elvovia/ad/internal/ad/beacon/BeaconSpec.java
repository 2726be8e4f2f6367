package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.Nullable;

/**
 * A start, end or progress beacon of the ad's playback.
 */
public class BeaconSpec {
    @Nullable public final BeaconType type;

    public BeaconSpec(@Nullable BeaconType type) {
        this.type = type;
    }
}
