/*
 * One candidate in the list a LAST check result carries. AdCheckListener reads ad when the type is
 * FRESH_AD and looks the ad up by ccId when the type is CACHED_AD, so only the field that matches
 * the type is used.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CreativeCampaignId;

public class ShowInformation {
    public ShowInformation(
            @NonNull ShowInformationType type, @Nullable Ad ad, @Nullable CreativeCampaignId ccId) {
        this.type = type;
        this.ad = ad;
        this.ccId = ccId;
    }

    /** 表示情報の種別 */
    @NonNull public final ShowInformationType type;

    /** 広告 */
    @Nullable public final Ad ad;

    /** 広告を一意に決めるcc_id */
    @Nullable public final CreativeCampaignId ccId;
}
