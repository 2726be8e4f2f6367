/*
 * Hands out LoadedAd objects while capping how many can be alive at once for ads sharing a ccId.
 * Each acquire counts live LoadedAds with the same ccId and refuses once the cap is reached. The
 * tracker holds only weak references, so a LoadedAd that is no longer strongly reachable stops
 * counting once the garbage collector clears it. The method is synchronized, so counting and
 * adding happen as one step across threads.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// tracks the LoadedAds handed out and limits the live ones per ad (cc id)
public class AdRegistry {
    public final int maxLoadedAdsPerAd;
    @NonNull public final LoadedAdTracker loadedAdTracker;

    // null when the ad already has maxLoadedAdsPerAd live LoadedAds
    @Nullable
    public synchronized LoadedAd acquire(@NonNull Ad ad) {
        // Counting and pruning share one pass: cleared references are removed, and the rest are
        // compared by ccId. Example: cap 2, with refs [x(ccId 7), cleared, y(ccId 7)], and the ad
        // has ccId 7. The cleared ref is dropped, live becomes 2, and null is returned.
        int live = 0;
        Iterator<WeakReference<LoadedAd>> it = this.loadedAdTracker.references.iterator();
        while (it.hasNext()) {
            LoadedAd loaded = it.next().get();
            // The referent was collected, so the slot is freed by removing the entry through the
            // iterator; removing from the list directly would throw
            // ConcurrentModificationException.
            if (loaded == null) {
                it.remove();
            } else if (loaded.ad.ccId.equals(ad.ccId)) {
                live++;
            }
        }
        // A cap of 0 or less refuses every ad.
        if (live >= this.maxLoadedAdsPerAd) {
            return null;
        }
        LoadedAd loadedAd = new LoadedAd(ad);
        // The new object is tracked weakly, so it counts only while the caller keeps a strong
        // reference to it.
        this.loadedAdTracker.references.add(new WeakReference<>(loadedAd));
        return loadedAd;
    }

    public static class LoadedAdTracker {
        @NonNull public final List<WeakReference<LoadedAd>> references = new ArrayList<>();
    }

    public AdRegistry(int maxLoadedAdsPerAd) {
        this.maxLoadedAdsPerAd = maxLoadedAdsPerAd;
        this.loadedAdTracker = new LoadedAdTracker();
    }
}
