/*
 * Refreshes the MovieView's progress once when run, so the refresh can be posted to a handler as a
 * Runnable.
 */
package com.elvovia.ad.internal.view;

import androidx.annotation.NonNull;

// refreshes a MovieView once.
public class ViewUpdateTask implements Runnable {
    @NonNull public final MovieView view;

    @Override
    public void run() {
        this.view.update();
    }

    public ViewUpdateTask(@NonNull MovieView view) {
        this.view = view;
    }
}
