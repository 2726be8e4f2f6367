/*
 * Groups the optional Moat and OMSDK settings of a media configuration, either of which may be
 * null; MoatInitializer reads moatMediaConfig's enabled flag from here to decide whether to start
 * Moat.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThirdPartyMediaFeature {
    @Nullable
    public final MoatMediaConfig moatMediaConfig;
    @Nullable
    public final OmsdkFeature omsdkFeature;

    public ThirdPartyMediaFeature(@Nullable MoatMediaConfig moatMediaConfig, @Nullable OmsdkFeature omsdkFeature) {
        this.moatMediaConfig = moatMediaConfig;
        this.omsdkFeature = omsdkFeature;
    }

    @NonNull
    @Override
    public String toString() {
        return "ThirdPartyMediaFeature{" +
                "moatMediaConfig=" + moatMediaConfig +
                "omsdkFeature=" + omsdkFeature +
                '}';
    }
}
