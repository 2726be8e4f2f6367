package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.Nullable;

/**
 * A beacon of the ad, sent on its event.
 */
public class BeaconEntry {
    @Nullable public final BeaconType type;

    public BeaconEntry(@Nullable BeaconType type) {
        this.type = type;
    }
}
