/*
 * Describes one ad slot of the media configuration: its id, the ad formats it may serve, whether
 * it is enabled, whether it is the default slot, and a numeric weight.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdFormat;

import java.util.List;

public class SlotConfig {
    @NonNull
    public final String slotId;
    @NonNull
    public final List<FiveAdFormat> formats;
    public final boolean enabled;
    public final boolean isDefault;
    public final double weight;

    public SlotConfig(@NonNull String slotId, @NonNull List<FiveAdFormat> formats, boolean enabled, boolean isDefault, double weight) {
        this.slotId = slotId;
        this.formats = formats;
        this.enabled = enabled;
        this.isDefault = isDefault;
        this.weight = weight;
    }

}
