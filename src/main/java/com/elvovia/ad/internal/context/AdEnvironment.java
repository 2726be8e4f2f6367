/*
 * Turns the media config and the list of cached ad entries into the inputs for an ad selection.
 * createSelectionContext checks the request's slot against the config and, only if the slot is
 * present and enabled, stamps the clock's time and snapshots the entries into an
 * AdSelectionContext. createShowableAd then wraps a chosen LoadedAd with that context's request
 * and beacon options. Failures come back as HttpResult errors, not exceptions.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.beacon.BeaconRequestData;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.HttpResult;

import java.util.ArrayList;
import java.util.List;

// the media config and the cached ads; makes the selection context
public class AdEnvironment {
    @NonNull public final Clock clock;
    @Nullable public final MediaConfig mediaConfig;
    @NonNull public final List<AdEntry> adEntries;

    @NonNull
    public HttpResult<AdSelectionContext> createSelectionContext(@NonNull AdRequestInfo requestInfo, @NonNull AdValidator validator) {
        // Without a media config no slot can be resolved, so the request fails before any lookup.
        if (this.mediaConfig == null) {
            return HttpResult.fromErrorType(AdErrorType.NO_MEDIA_CONFIG);
        }
        SlotConfig slot = null;
        // Linear search; the first slot with an equal id wins, so a duplicate id later in the list
        // is never seen. Example: slots A(disabled), B and a request for A finds A and then fails
        // on the enabled check.
        for (SlotConfig s : this.mediaConfig.deliverableSlots) {
            if (s.slotId.equals(requestInfo.slotId)) {
                slot = s;
                break;
            }
        }
        if (slot == null) {
            return HttpResult.fromErrorType(AdErrorType.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
        }
        // A slot that is found but turned off gives a different error type from one that is
        // missing, so callers can tell the two apart.
        if (!slot.enabled) {
            return HttpResult.fromErrorType(AdErrorType.SLOT_DISABLED);
        }
        // a copy, so that the selection sees one state of the cache
        return HttpResult.ok(new AdSelectionContext(requestInfo, this.clock.currentTimeMillis(), this.mediaConfig, slot, new ArrayList<>(this.adEntries)));
    }

    @NonNull
    public HttpResult<ShowableAd> createShowableAd(@NonNull LoadedAd loadedAd, @NonNull AdSelectionContext context, boolean checkEnabled) {
        AdRequestInfo requestInfo = context.requestInfo;
        // The beacon options take the slot id and format from the context's request rather than
        // from the loaded ad, so beacons report the slot that asked.
        BeaconRequestData.Options options = new BeaconRequestData.Options(requestInfo.slotId, requestInfo.adFormat, checkEnabled);
        return HttpResult.ok(new ShowableAd(loadedAd, requestInfo, options));
    }

    public AdEnvironment(@NonNull Clock clock, @Nullable MediaConfig mediaConfig, @NonNull List<AdEntry> adEntries) {
        this.clock = clock;
        this.mediaConfig = mediaConfig;
        this.adEntries = adEntries;
    }
}
