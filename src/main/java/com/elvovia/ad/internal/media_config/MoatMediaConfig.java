/*
 * Immutable media-config flag for whether Moat is enabled; toString renders it as, e.g.,
 * "MoatMediaConfig{enabled=true}".
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;

public class MoatMediaConfig {
    public final boolean enabled;

    public MoatMediaConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "MoatMediaConfig{" +
                "enabled=" + enabled +
                '}';
    }
}
