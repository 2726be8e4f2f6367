/*
 * Turns an ad check response into a result for the caller's request. Each handled type ends by
 * posting either a show or an error through the shared AdSelector, whose handler runs on the main
 * looper, so the callback never runs on the checking thread. Fresh ads from the server are
 * validated as CompletionState.NEVER at the context's nowMs. Ads already in the context are found
 * by ccId and validated with the plain isLoadable check. Ads that pass become a LoadedAd before
 * showing: usually through the registry's acquire, or directly for a selected cached ad.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.AdResultCallback;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.CompletionState;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.context.AdRegistry;
import com.elvovia.ad.internal.context.AdRequestInfo;
import com.elvovia.ad.internal.context.AdSelectionContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.util.HttpResult;

import java.lang.ref.WeakReference;

/** AdCheckServerからのレスポンスを受け取った時に、ユーザーからのリクエストの処理を行うリスナー */
public class AdCheckListener implements AdCheckCallback {
    public AdCheckListener(
            @NonNull AdSelector adSelector,
            @NonNull AdSelectionContext context,
            @NonNull AdResultCallback callback) {
        this.adSelector = adSelector;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onAdCheckResult(@NonNull AdCheckResult result) {
        // Both the validator and the request info are read once, so every branch checks against
        // the same slot, format and context time.
        AdValidator validator = this.adSelector.validator;
        AdRequestInfo requestInfo = this.context.requestInfo;
        switch (result.type) {
            case AD: {
                Ad ad = result.ad;
                // A fresh ad must be loadable for this slot and format at the context time with
                // CompletionState.NEVER, which is stricter input than the cached branches give.
                if (!validator.isLoadableAt(
                        ad, requestInfo.slotId, requestInfo.adFormat, CompletionState.NEVER, this.context.nowMs)) {
                    this.adSelector.postError(
                            new AdError(AdErrorType.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED),
                            this.callback);
                } else {
                    // A null from acquire means the registry did not hand the ad out, and it is
                    // reported as FAIL_TO_GET_FRESH_AD_TOKEN instead of being shown.
                    LoadedAd loadedAd = this.adSelector.registry.acquire(ad);
                    if (loadedAd != null) {
                        this.adSelector.postShow(loadedAd, this.context, this.callback);
                    } else {
                        this.adSelector.postError(
                                new AdError(AdErrorType.AD_CHECK_ERROR_FAIL_TO_GET_FRESH_AD_TOKEN),
                                this.callback);
                    }
                }
                break;
            }
            case SELECTED_CACHED_AD: {
                // The server chose an ad that is already among the context's entries. findAd
                // returns null when no entry carries that ccId.
                Ad ad = this.adSelector.findAd(result.ccId, this.context);
                if (ad == null) {
                    this.adSelector.postError(
                            new AdError(AdErrorType.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND), this.callback);
                } else if (!validator.isLoadable(ad, requestInfo.slotId, requestInfo.adFormat)) {
                    this.adSelector.postError(
                            new AdError(AdErrorType.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED),
                            this.callback);
                } else {
                    // 取得済み広告としてレジストリに登録する
                    AdRegistry registry = this.adSelector.registry;
                    LoadedAd loadedAd;
                    // This branch does not call acquire. It builds the LoadedAd itself and adds a
                    // weak reference to the registry's tracker while holding the registry's
                    // monitor.
                    synchronized (registry) {
                        loadedAd = new LoadedAd(ad);
                        registry.loadedAdTracker.references.add(new WeakReference<>(loadedAd));
                    }
                    this.adSelector.postShow(loadedAd, this.context, this.callback);
                }
                break;
            }
            case AD_CHECK_ERROR:
                // The server answered not to show an ad. The static helper only forwards to
                // postError.
                AdSelector.postErrorToCallback(
                        this.adSelector,
                        new AdError(AdErrorType.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD),
                        this.callback);
                break;
            case LAST: {
                // 候補を順に試し、最初に取得できた広告を表示する
                AdError lastError = null;
                // Candidates are tried in list order, and every failure overwrites lastError, so
                // the posted error belongs to the last candidate tried. For example, [CACHED_AD
                // missing, FRESH_AD not loadable] posts LAST_FRESH_WIN_AD_NOT_LOADABLE.
                for (ShowInformation showInformation : result.showInformations) {
                    HttpResult<Ad> candidate;
                    switch (showInformation.type) {
                        case FRESH_AD:
                            if (validator.isLoadableAt(
                                    showInformation.ad,
                                    requestInfo.slotId,
                                    requestInfo.adFormat,
                                    CompletionState.NEVER,
                                    this.context.nowMs)) {
                                candidate = HttpResult.ok(showInformation.ad);
                            } else {
                                candidate = HttpResult.failure(
                                        new AdError(AdErrorType.AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE));
                            }
                            break;
                        case CACHED_AD: {
                            Ad cachedAd = this.adSelector.findAd(showInformation.ccId, this.context);
                            // A missing ccId and an ad that is found but not loadable both give
                            // the same NOT_FOUND error.
                            if (cachedAd != null
                                    && validator.isLoadable(cachedAd, requestInfo.slotId, requestInfo.adFormat)) {
                                candidate = HttpResult.ok(cachedAd);
                            } else {
                                candidate = HttpResult.failure(
                                        new AdError(AdErrorType.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_NOT_FOUND));
                            }
                            break;
                        }
                        default:
                            // Any other candidate type abandons the whole result with an
                            // exception, and nothing is posted.
                            throw new RuntimeException("Unknown ShowInformationType!");
                    }
                    if (!candidate.isSuccess) {
                        lastError = candidate.error;
                        continue;
                    }
                    // A valid candidate that acquire rejects does not end the loop. The next
                    // candidate is tried, and lastError becomes EXCEED_NUM_MAX_LOAD whichever type
                    // the candidate had.
                    LoadedAd loadedAd = this.adSelector.registry.acquire(candidate.value);
                    if (loadedAd != null) {
                        this.adSelector.postShow(loadedAd, this.context, this.callback);
                        // The method returns here rather than breaking, so no error is posted
                        // after a show has been posted.
                        return;
                    }
                    lastError = new AdError(AdErrorType.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD);
                }
                // Every pass either returns or sets lastError, so lastError is null only when the
                // list had no candidates. That case posts WIN_AD_LIST_EMPTY.
                if (lastError != null) {
                    this.adSelector.postError(lastError, this.callback);
                } else {
                    this.adSelector.postError(
                            new AdError(AdErrorType.AD_CHECK_ERROR_WIN_AD_LIST_EMPTY), this.callback);
                }
                break;
            }
            case SUPPRESSED:
                AdSelector.postErrorToCallback(
                        this.adSelector, new AdError(AdErrorType.AD_CHECK_ERROR_SUPPRESSED), this.callback);
                break;
        }
    }

    @Override
    public void onError(AdError error) {
        // Failures from the check itself reach the caller through the same main-looper handler as
        // every other outcome here.
        AdSelector.postErrorToCallback(this.adSelector, error, this.callback);
    }

    public final AdSelector adSelector;
    public final AdSelectionContext context;
    public final AdResultCallback callback;
}
