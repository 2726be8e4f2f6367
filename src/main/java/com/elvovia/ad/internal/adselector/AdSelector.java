/*
 * The entry point for choosing an ad for a request. select first asks the environment for a
 * selection context. Without ad check, it picks with WeightedAdSelector and calls the callback
 * directly on the calling thread. With ad check, every outcome is posted to the main looper,
 * either after a local weighted pick or, for a default slot, after a background LoadTask reports
 * to an AdCheckListener. Shows go through ShowAdTask and errors through ErrorTask, both on the
 * same handler. findAd serves the listener's lookups by ccId.
 */
package com.elvovia.ad.internal.adselector;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.AdLoader;
import com.elvovia.ad.internal.AdResultCallback;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.LoadTask;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CreativeCampaignId;
import com.elvovia.ad.internal.context.AdEnvironment;
import com.elvovia.ad.internal.context.AdRegistry;
import com.elvovia.ad.internal.context.AdRequestInfo;
import com.elvovia.ad.internal.context.AdSelectionContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.context.ShowableAd;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.util.HttpResult;

public class AdSelector {
    @NonNull public final AdEnvironment environment;
    @NonNull public final AdValidator validator;
    @NonNull public final AdRegistry registry;
    @NonNull public final AdLoader loader;
    @NonNull public final WeightedAdSelector selector;
    @NonNull public final AuxCache auxCache;
    @NonNull public final MovieCache movCache;
    @NonNull public final Handler handler;


    /*
     * コンストラクタ
     * 引数
     * loader:ローダー
     * selector:セレクター
     */
    public AdSelector(
            @NonNull AdEnvironment environment,
            @NonNull AdValidator validator,
            @NonNull AdRegistry registry,
            @NonNull AdLoader loader,
            @NonNull WeightedAdSelector selector,
            @NonNull AuxCache auxCache,
            @NonNull MovieCache movCache) {
        this.environment = environment;
        this.validator = validator;
        this.registry = registry;
        this.loader = loader;
        this.selector = selector;
        this.auxCache = auxCache;
        this.movCache = movCache;
        // The handler is bound to the main looper, so every posted show and error callback runs on
        // the main thread, in the order it was posted.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /*
     * 広告選出関数
     * 引数
     * requestInfo:リクエスト
     * callback:コールバック
     */
    public void select(
            /* ad_checkフラグ */
            boolean adCheck,
            @NonNull AdRequestInfo requestInfo,
            @NonNull AdResultCallback callback) {
        HttpResult<AdSelectionContext> adCtx =
                this.environment.createSelectionContext(requestInfo, this.validator);
        // A failed context reaches the callback through the handler when ad check is on, and
        // synchronously on the calling thread when it is off.
        if (!adCtx.isSuccess) {
            if (adCheck) {
                this.postError(adCtx.error, callback);
            } else {
                callback.onFailure(adCtx.error);
            }
            return;
        }
        if (adCheck) {
            AdSelectionContext context = adCtx.value;
            // 配信設定に指定されているrequestSlotIdの設定状態を確認する
            MediaConfig mediaConfig = context.mediaConfig;
            String slotId = context.requestInfo.slotId;
            SlotConfig slot = null;
            // A linear search finds the first deliverable slot whose id equals the requested one.
            // A slot that is not deliverable ends the request with SLOT_CONFIG_NOT_FOUND.
            for (SlotConfig s : mediaConfig.deliverableSlots) {
                if (s.slotId.equals(slotId)) {
                    slot = s;
                    break;
                }
            }
            if (slot == null) {
                this.postError(new AdError(AdErrorType.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND), callback);
                return;
            }
            // Only default slots ask the ad check server. Each request starts a new thread, and
            // the listener posts the outcome later.
            if (slot.isDefault) {
                // ad check付きのロードタスクを別スレッドで実行する
                AdCheckListener adCheckListener = new AdCheckListener(this, context, callback);
                new Thread(new LoadTask(this.loader, context, adCheckListener)).start();
            } else {
                // Non-default slots use the local weighted pick, but their results are still
                // posted, so with ad check the callback arrives on the main thread on every path.
                HttpResult<LoadedAd> winner = this.selector.selectAd(context);
                if (winner.isSuccess) {
                    this.postShow(winner.value, context, callback);
                } else {
                    this.postError(winner.error, callback);
                }
            }
        } else {
            AdSelectionContext context = adCtx.value;
            HttpResult<LoadedAd> winningAd = this.selector.selectAd(context);
            if (winningAd.isSuccess) {
                // This direct path passes false as the last argument, where ShowAdTask passes
                // true. It also posts no cache-write tasks.
                HttpResult<ShowableAd> showableAd =
                        this.environment.createShowableAd(winningAd.value, context, false);
                if (showableAd.isSuccess) {
                    callback.onSuccess(showableAd.value);
                } else {
                    callback.onFailure(showableAd.error);
                }
            } else {
                callback.onFailure(winningAd.error);
            }
        }
    }

    public final void postShow(
            @NonNull LoadedAd winner,
            @NonNull AdSelectionContext context,
            @NonNull AdResultCallback callback) {
        this.handler.post(new ShowAdTask(this, winner, context, callback));
    }

    public final void postError(@NonNull AdError error, @NonNull AdResultCallback callback) {
        this.handler.post(new ErrorTask(this, callback, error));
    }

    /**
     * The static form of postError, used by AdCheckListener. It has the same effect as calling
     * postError on the given selector.
     */
    public static void postErrorToCallback(AdSelector adSelector, AdError error, AdResultCallback callback) {
        adSelector.postError(error, callback);
    }

    @Nullable
    public final Ad findAd(@NonNull CreativeCampaignId ccId, @NonNull AdSelectionContext context) {
        for (AdEntry entry : context.adEntries) {
            Ad ad = entry.ad;
            if (ccId.equals(ad.ccId)) {
                return ad;
            }
        }
        return null;
    }
}
