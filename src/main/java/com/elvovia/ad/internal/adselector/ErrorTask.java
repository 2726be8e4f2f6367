/*
 * The Runnable that AdSelector.postError posts. When the main-looper handler runs it, it passes
 * the stored error to the callback's onFailure. The selector argument is not kept.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdResultCallback;

public class ErrorTask implements Runnable {
    public ErrorTask(AdSelector adSelector, AdResultCallback cb, AdError error) {
        this.callback = cb;
        this.error = error;
    }

    @Override
    public void run() {
        this.callback.onFailure(this.error);
    }

    public final AdResultCallback callback;
    public final AdError error;
}
