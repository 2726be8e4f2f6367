package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

// playback stalled for want of cached data: report where it stopped (the clock plays on once enough is cached).
public class PlaybackStallTask implements Runnable {
    @NonNull public final MoviePlayer player;

    @Override
    public void run() {
        // Only reports the position; the clock keeps ticking in STALL and resumes by itself.
        player.listener.onProgress(player.getPosition());
    }

    public PlaybackStallTask(@NonNull MoviePlayer player) {
        this.player = player;
    }
}
