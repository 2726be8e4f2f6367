/*
 * An immutable bundle of everything one ad selection reads. AdEnvironment.createSelectionContext
 * creates it after resolving the slot. It fixes the time once, so every check in the selection
 * uses the same instant.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.SlotConfig;

import java.util.List;

// what one selection uses: the request, the time, the media and slot config, the cached ads
public class AdSelectionContext {
    @NonNull public final AdRequestInfo requestInfo;
    /**
     * Taken from the environment's Clock at creation, not re-read later.
     */
    public final long nowMs;
    @NonNull public final MediaConfig mediaConfig;
    @NonNull public final SlotConfig slotConfig;
    /**
     * A copy of the environment's list, made at creation, so later changes to the cache do not
     * show up mid-selection.
     */
    @NonNull public final List<AdEntry> adEntries;

    public AdSelectionContext(@NonNull AdRequestInfo requestInfo, long nowMs, @NonNull MediaConfig mediaConfig,
                              @NonNull SlotConfig slotConfig, @NonNull List<AdEntry> adEntries) {
        this.requestInfo = requestInfo;
        this.nowMs = nowMs;
        this.mediaConfig = mediaConfig;
        this.slotConfig = slotConfig;
        this.adEntries = adEntries;
    }
}
