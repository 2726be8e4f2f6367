/*
 * Bundles the optional Moat and OM configurations for one ad, and either may be null. toString
 * nests each config's own toString and prints null for an absent one.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThirdPartyAdFeature {
    public ThirdPartyAdFeature(@Nullable MoatAdConfig moatAdConfig, @Nullable OMAdConfig omAdConfig) {
        this.moatAdConfig = moatAdConfig;
        this.omAdConfig = omAdConfig;
    }

    @Nullable public final MoatAdConfig moatAdConfig;

    @Nullable public final OMAdConfig omAdConfig;

    @NonNull
    @Override
    public String toString() {
        return "ThirdPartyAdFeature{"
                + "moatAdConfig="
                + moatAdConfig
                + ", omAdConfig="
                + omAdConfig
                + '}';
    }
}
