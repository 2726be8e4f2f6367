package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieEventListener;

// the movie played to its end: stop the view's updates and report the final position.
public class PlaybackCompleteTask implements Runnable {
    @NonNull public final MoviePlayer player;

    @Override
    public void run() {
        player.movieView.stopUpdates();
        ((MovieEventListener) player.listener).onProgress(player.getPosition());
    }

    public PlaybackCompleteTask(@NonNull MoviePlayer player) {
        this.player = player;
    }
}
