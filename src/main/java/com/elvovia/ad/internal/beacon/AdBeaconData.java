/*
 * Holds the single destination URL of an ad beacon, fixed at construction.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

// 廣告 beacon 之送信先
public class AdBeaconData {
    @NonNull public final String url;

    public AdBeaconData(@NonNull String url) {
        this.url = url;
    }
}
