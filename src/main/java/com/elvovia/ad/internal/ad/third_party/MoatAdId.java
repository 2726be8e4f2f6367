/*
 * One key/value pair in the ad id list that MoatAdConfig holds. Both strings are required, fixed
 * at construction, and quoted by toString.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

public class MoatAdId {
    public MoatAdId(@NonNull String key, @NonNull String value) {
        this.key = key;
        this.value = value;
    }

    @NonNull public final String key;

    @NonNull public final String value;

    @NonNull
    @Override
    public String toString() {
        return "MoatAdId{" + "key='" + key + '\'' + ", value='" + value + '\'' + '}';
    }
}
