/*
 * Mutable pair of millisecond bounds; nothing enforces startMs before endMs.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

public class TimeRange {
    @NonNull
    public long startMs;
    @NonNull
    public long endMs;
}
