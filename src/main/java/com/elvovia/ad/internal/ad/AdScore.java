/*
 * Holds a campaign id and an integer score in final fields. toString prints both, and since equals
 * and hashCode are not overridden, instances compare by identity.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * Pairs a creative campaign id with its score.
 */
public class AdScore {
    @NonNull
    public final CreativeCampaignId ccId;
    public final int score;

    public AdScore(@NonNull CreativeCampaignId ccId, int score) {
        this.ccId = ccId;
        this.score = score;
    }

    @Override
    public String toString() {
        return "AdScore{" +
                "ccId=" + ccId +
                ", score=" + score +
                '}';
    }
}
