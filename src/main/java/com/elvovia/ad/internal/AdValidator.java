package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.TimeRange;

import java.util.List;

// tells whether an ad may be loaded for a slot and format
public class AdValidator {
    @NonNull public final Config config;

    // format enabled by the app, configured in the ad, slot allowed by the ad
    public boolean isLoadable(@NonNull Ad ad, @NonNull String slotId, @NonNull FiveAdFormat format) {
        if (!this.config.formats.contains(format) || Ad.findFormatConfig(ad, format.name()) == null) {
            return false;
        }
        if (ad.blockedSlotIds != null && ad.blockedSlotIds.contains(slotId)) {
            return false;
        }
        return ad.allowedSlotIds == null || ad.allowedSlotIds.contains(slotId);
    }

    // isLoadable, not expired, inside a time range if any, and playable in that completion state
    public boolean isLoadableAt(@NonNull Ad ad, @NonNull String slotId, @NonNull FiveAdFormat format, @NonNull CompletionState completion, long nowMs) {
        if (!isLoadable(ad, slotId, format) || ad.expiryMs < nowMs) {
            return false;
        }
        if (ad.timeRanges != null && !ad.timeRanges.isEmpty()) {
            boolean inRange = false;
            for (TimeRange range : ad.timeRanges) {
                if (range.startMs <= nowMs && nowMs < range.endMs) {
                    inRange = true;
                    break;
                }
            }
            if (!inRange) {
                return false;
            }
        }
        return completion == CompletionState.COMPLETE || ad.isPartialCacheMovie();
    }

    // the app's SDK config
    public static class Config {
        @NonNull public final List<FiveAdFormat> formats;

        public Config(@NonNull List<FiveAdFormat> formats) {
            this.formats = formats;
        }
    }

    public AdValidator(@NonNull Config config) {
        this.config = config;
    }
}
