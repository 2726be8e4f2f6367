package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * Maps a format key to the format id of a format config.
 */
public class FormatMapping {
    @NonNull
    public final String formatKey;
    /**
     * Matched against FormatConfig.id by Ad.findFormatConfig.
     */
    @NonNull
    public final int formatId;

    public FormatMapping(@NonNull String formatKey, @NonNull int formatId) {
        this.formatKey = formatKey;
        this.formatId = formatId;
    }
}
