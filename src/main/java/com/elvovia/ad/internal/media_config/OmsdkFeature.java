/*
 * Carries the OMSDK on/off flag and the URL of its JavaScript library, held under
 * ThirdPartyMediaFeature, plus a debug string form.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;

public class OmsdkFeature {
    public final boolean enableOmsdk;
    @NonNull
    public final String omidJsLibUrl;

    public OmsdkFeature(boolean enableOmsdk, @NonNull String omidJsLibUrl) {
        this.enableOmsdk = enableOmsdk;
        this.omidJsLibUrl = omidJsLibUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "OMSDKFeature{" +
                "enableOMSDK=" + enableOmsdk +
                "omidJSLibURL=" + omidJsLibUrl +
                '}';
    }
}
