package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdFormat;

// the request of an ad: the slot and its format
public class AdRequestInfo {
    @NonNull public final String slotId;
    @NonNull public final FiveAdFormat adFormat;

    public AdRequestInfo(@NonNull String slotId, @NonNull FiveAdFormat adFormat) {
        this.slotId = slotId;
        this.adFormat = adFormat;
    }
}
