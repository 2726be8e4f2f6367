/*
 * The response of an ad check, and its type decides which other fields matter. AdCheckListener
 * reads ad for AD, ccId for SELECTED_CACHED_AD and the showInformations list for LAST. It reads
 * none of them for the error and suppressed types.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CreativeCampaignId;

import java.util.List;

public class AdCheckResult {
    public AdCheckResult(
            @NonNull AdCheckType type,
            @Nullable Ad ad,
            @Nullable CreativeCampaignId ccId,
            @Nullable List<ShowInformation> showInformations) {
        this.type = type;
        this.ad = ad;
        this.ccId = ccId;
        this.showInformations = showInformations;
    }

    /** AdCheckのレスポンス種別 */
    @NonNull public final AdCheckType type;

    /** 広告 */
    @Nullable public final Ad ad;

    /** 広告を一意に決めるcc_id */
    @Nullable public final CreativeCampaignId ccId;

    /** 表示候補の情報リスト */
    @Nullable public final List<ShowInformation> showInformations;
}
