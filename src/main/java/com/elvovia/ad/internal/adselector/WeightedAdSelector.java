/*
 * Picks one cached ad for a slot at random, with each eligible entry's chance in proportion to its
 * weight. selectAd may first suppress the request using the slot weight. It then filters the
 * context's entries and draws repeatedly, removing each drawn entry, until the registry hands one
 * out through acquire. If nothing is obtained, it returns the error waiting in the shared
 * PendingErrorHolder, clearing it, or NO_CACHED_AD when none is waiting.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.CompletionState;
import com.elvovia.ad.internal.PendingErrorHolder;
import com.elvovia.ad.internal.ad.TimeRange;
import com.elvovia.ad.internal.context.AdRegistry;
import com.elvovia.ad.internal.context.AdRequestInfo;
import com.elvovia.ad.internal.context.AdSelectionContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.util.HttpResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * class WeightedAdSelector: 重み付き広告選出機能を提供するクラスです。
 */
public class WeightedAdSelector {
    public WeightedAdSelector(
            @NonNull AdValidator adMatchChecker,
            @NonNull AdRegistry registry,
            @NonNull Random random,
            @NonNull PendingErrorHolder pendingErrors) {
        this.adMatchChecker = adMatchChecker;
        this.registry = registry;
        this.random = random;
        this.pendingErrors = pendingErrors;
    }

    /*
     * selectAdMethod: 広告を選択して、広告エントリを生成して返す。
     * 引数
     * context:選出コンテキスト
     */
    public HttpResult<LoadedAd> selectAd(@NonNull AdSelectionContext context) {
        AdRequestInfo requestInfo = context.requestInfo;
        // 抑制確率の判定
        double randomValue = this.random.nextDouble();
        // The slot weight works as a suppression probability. Because nextDouble lies in [0, 1), a
        // weight of 0.25 suppresses about a quarter of requests, 0 never suppresses, and 1 or more
        // always does.
        if (randomValue < context.slotConfig.weight) {
            return HttpResult.fromErrorType(AdErrorType.SUPPRESSED);
        }
        // マッチするadEntryを取得
        ArrayList<AdEntry> matchedAdEntries = new ArrayList<>();
        for (AdEntry entry : context.adEntries) {
            String slotId = requestInfo.slotId;
            FiveAdFormat adFormat = requestInfo.adFormat;
            long nowMs = context.nowMs;
            boolean matched = false;
            // An entry matches only if all of these hold: it is loadable for the slot and format;
            // it is not past expiryMs (equal still counts); it is inside a delivery period when
            // periods exist; its format is in the validator's config; it is not blocked and is
            // listed when an allow list exists; its weight is positive; it is COMPLETE or ENOUGH;
            // and availableFromMs has been reached.
            if (this.adMatchChecker.isLoadable(entry.ad, slotId, adFormat) && entry.ad.expiryMs >= nowMs) {
                // 配信期間が設定されている場合は、現在時刻を含む期間があるか確認する
                boolean inDeliveryPeriod = true;
                List<TimeRange> deliveryPeriods = entry.ad.timeRanges;
                // A null or empty period list means no time limit. Otherwise the start is
                // inclusive and the end exclusive, so nowMs equal to endMs falls outside.
                if (deliveryPeriods != null && deliveryPeriods.size() > 0) {
                    inDeliveryPeriod = false;
                    for (TimeRange range : entry.ad.timeRanges) {
                        if (range.startMs <= nowMs && nowMs < range.endMs) {
                            inDeliveryPeriod = true;
                            break;
                        }
                    }
                }
                if (inDeliveryPeriod && this.adMatchChecker.config.formats.contains(adFormat)) {
                    List<String> blockedSlotIds = entry.ad.blockedSlotIds;
                    if (blockedSlotIds == null || !blockedSlotIds.contains(slotId)) {
                        List<String> allowedSlotIds = entry.ad.allowedSlotIds;
                        // A null allow list admits every slot. A non-null one, even an empty one,
                        // admits only the slots it lists.
                        if ((allowedSlotIds == null || allowedSlotIds.contains(slotId)) && entry.weight > 0) {
                            CompletionState completionState = entry.completionState;
                            if ((completionState == CompletionState.COMPLETE
                                            || completionState == CompletionState.ENOUGH)
                                    && entry.availableFromMs <= nowMs) {
                                matched = true;
                            }
                        }
                    }
                }
            }
            if (matched) {
                matchedAdEntries.add(entry);
            }
        }
        while (!matchedAdEntries.isEmpty()) {
            double total = 0.0;
            int n_ads = matchedAdEntries.size();
            // 各々のcumulative weight(累積加重)を算出する
            double[] cumulativeWeights = new double[n_ads];
            int i = 0;
            for (AdEntry e : matchedAdEntries) {
                cumulativeWeights[i] = total;
                total += e.weight;
                i++;
            }

            // 累積加重に対して乱数を引き、その値を含む区間の広告を先頭から順に探して選択
            double randomWeight = this.random.nextDouble() * total;
            int minIndex = 0;
            int maxIndex = n_ads - 1;
            // A linear scan looks for the interval that holds the draw. If no earlier interval
            // matches, minIndex stops at the last index, which covers [last start, total). A draw
            // of 7.0 in the example picks index 2, and a single entry is picked without scanning.
            while (minIndex < maxIndex) {
                if (cumulativeWeights[minIndex] <= randomWeight
                        && randomWeight < cumulativeWeights[minIndex + 1]) {
                    break;
                }
                minIndex++;
            }
            // The drawn entry is removed before acquire, so a rejected entry is never drawn again.
            // There is at most one attempt per matched entry, and the totals are recomputed on
            // each pass.
            AdEntry selectedAdEntry = matchedAdEntries.remove(minIndex);
            LoadedAd winner = this.registry.acquire(selectedAdEntry.ad);
            // 手に入らない場合は次のループ
            if (winner != null) {
                return HttpResult.ok(winner);
            }
        }

        AdError error;
        // Reading and clearing the pending error under its lock gives that error to this call
        // alone. A later failing call sees null unless the error is set again.
        synchronized (pendingErrors.lock) {
            error = pendingErrors.error;
            pendingErrors.error = null;
        }

        // With no pending error, a request where no entry matched or none could be acquired fails
        // with NO_CACHED_AD.
        if (error == null) {
            error = new AdError(AdErrorType.NO_CACHED_AD);
        }

        return HttpResult.failure(error);
    }

    @NonNull public final AdValidator adMatchChecker;
    @NonNull public final AdRegistry registry;
    @NonNull public final Random random;
    @NonNull public final PendingErrorHolder pendingErrors;
}
