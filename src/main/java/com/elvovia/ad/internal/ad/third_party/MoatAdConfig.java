/*
 * Holds the settings for tracking one ad with Moat: a partner code, a list of key/value ad ids and
 * when tracking starts. The constructor stores the given references unchanged in final fields.
 * toString prints all three for logging and quotes the partner code.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

import java.util.List;

public class MoatAdConfig {
    public MoatAdConfig(
            @NonNull String partnerCode,
            @NonNull List<MoatAdId> moatAdIds,
            @NonNull MoatTrackingStartTiming moatTrackingStartTiming) {
        this.partnerCode = partnerCode;
        this.moatAdIds = moatAdIds;
        this.moatTrackingStartTiming = moatTrackingStartTiming;
    }

    @NonNull public final String partnerCode;

    /** Moatトラッキングに使用されるadIdList */
    @NonNull public final List<MoatAdId> moatAdIds;

    /** Moatトラッキング開始タイミング */
    @NonNull public final MoatTrackingStartTiming moatTrackingStartTiming;

    @NonNull
    @Override
    public String toString() {
        return "MoatAdConfig{"
                + "partnerCode='"
                + partnerCode
                + '\''
                + ", moatAdIds="
                + moatAdIds
                + ", moatTrackingStartTiming="
                + moatTrackingStartTiming
                + '}';
    }
}
