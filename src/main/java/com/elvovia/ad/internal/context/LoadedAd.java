package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

// a selected ad; AdRegistry counts the live ones
public class LoadedAd {
    @NonNull public final Ad ad;

    public LoadedAd(@NonNull Ad ad) {
        this.ad = ad;
    }
}
