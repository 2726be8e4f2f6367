package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

// a cached ad with its selection weight, how much of it is cached and when it may play again
public class AdEntry {
    @NonNull public final Ad ad;
    public final double weight;
    @NonNull public final CompletionState completionState;
    public final long availableFromMs;

    public AdEntry(@NonNull Ad ad, double weight, @NonNull CompletionState completionState, long availableFromMs) {
        this.ad = ad;
        this.weight = weight;
        this.completionState = completionState;
        this.availableFromMs = availableFromMs;
    }
}
