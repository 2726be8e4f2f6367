package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.format_config.FormatConfig;

/**
 * An image item of the fullscreen second screen.
 */
public class FullscreenItem {
    @NonNull public final FormatConfig.Image image;

    public FullscreenItem(@NonNull FormatConfig.Image image) {
        this.image = image;
    }
}
