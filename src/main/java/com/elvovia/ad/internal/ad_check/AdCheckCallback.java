/*
 * LoadTask.run reports either the parsed server reply or the request or parsing error here.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

// AdCheck server 之回應を受け取る
public interface AdCheckCallback {
    void onAdCheckResult(@NonNull AdCheckResult result);

    void onError(@NonNull AdError error);
}
