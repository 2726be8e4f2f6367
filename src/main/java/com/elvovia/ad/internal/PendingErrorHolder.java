package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// the last caching error, kept until a selection that finds no ad reports it
public class PendingErrorHolder {
    @NonNull public final Object lock = new Object();
    @Nullable public AdError error;
}
