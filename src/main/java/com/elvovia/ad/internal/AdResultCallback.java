package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.ShowableAd;

// receives the result of an ad selection
public interface AdResultCallback {
    void onSuccess(@NonNull ShowableAd showableAd);

    void onFailure(@NonNull AdError error);
}
