/*
 * The Runnable that AdSelector.postShow posts. On the main looper it turns the winning LoadedAd
 * into a ShowableAd and reports it. On success it posts write tasks to the auxiliary and movie
 * caches before calling onSuccess. On failure only onFailure runs, and neither cache is written.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdResultCallback;
import com.elvovia.ad.internal.context.AdSelectionContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.context.ShowableAd;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.auxcache.AuxCacheWriteTask;
import com.elvovia.ad.internal.http.movcache.MovCacheWriteTask;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.util.HttpResult;

public class ShowAdTask implements Runnable {
    public ShowAdTask(AdSelector adSelector, LoadedAd winner, AdSelectionContext context, AdResultCallback cb) {
        this.adSelector = adSelector;
        this.loadedAd = winner;
        this.selectionContext = context;
        this.callback = cb;
    }

    @Override
    public void run() {
        HttpResult<ShowableAd> result =
                this.adSelector.environment.createShowableAd(this.loadedAd, this.selectionContext, true);
        if (!result.isSuccess) {
            this.callback.onFailure(result.error);
        } else {
            ShowableAd showableAd = result.value;
            AuxCache auxCache = this.adSelector.auxCache;
            // The cache writes are only posted to the caches' own handlers and not run here, so
            // onSuccess is not held back by them.
            auxCache.handler.post(new AuxCacheWriteTask(auxCache, showableAd));
            MovieCache movCache = this.adSelector.movCache;
            movCache.handler.post(new MovCacheWriteTask(movCache, showableAd));
            this.callback.onSuccess(showableAd);
        }
    }

    public final AdSelector adSelector;
    public final LoadedAd loadedAd;
    public final AdSelectionContext selectionContext;
    public final AdResultCallback callback;
}
