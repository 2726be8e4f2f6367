package com.elvovia.ad.internal.view;

import androidx.annotation.NonNull;

// shows on a MovieView that the playback stalled.
public class ViewStallTask implements Runnable {
    @NonNull public final MovieView view;

    @Override
    public void run() {
        this.view.showStall();
    }

    public ViewStallTask(@NonNull MovieView view) {
        this.view = view;
    }
}
