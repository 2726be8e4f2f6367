/*
 * Value object for the cc_id triple, compared and hashed on all three ints so it can serve as a
 * key in maps and sets.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The creative campaign id (cc_id) that identifies an ad.
 */
public class CreativeCampaignId {
    public final int appId;
    public final int appVersion;
    public final int countryRegion;

    @Override
    public boolean equals(@Nullable Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof CreativeCampaignId)) {
            return false;
        }
        CreativeCampaignId id = (CreativeCampaignId) o;
        return appId == id.appId && appVersion == id.appVersion && countryRegion == id.countryRegion;
    }

    @Override
    public int hashCode() {
        // For example, (1, 2, 3) hashes to (1·31 + 2)·31 + 3 = 1026; large ids overflow int and
        // wrap, which still agrees with equals.
        return (appId * 31 + appVersion) * 31 + countryRegion;
    }

    @NonNull
    @Override
    public String toString() {
        return "CreativeCampaignId{" +
                "appId=" + appId +
                ", appVersion=" + appVersion +
                ", countryRegion=" + countryRegion +
                '}';
    }

    public CreativeCampaignId(int appId, int appVersion, int countryRegion) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.countryRegion = countryRegion;
    }
}
