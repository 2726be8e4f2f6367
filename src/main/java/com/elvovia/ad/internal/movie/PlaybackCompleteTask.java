package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

// the movie played to its end: stop the view's updates, report the final position and the completion
// (told through onSurfaceError, as MediaPlayerController does).
public class PlaybackCompleteTask implements Runnable {
    @NonNull public final MoviePlayer player;

    @Override
    public void run() {
        // Updates stop before the last position is reported.
        player.movieView.stopUpdates();
        player.listener.onProgress(player.getPosition());
        // onSurfaceError is the completion signal here, so a listener must not read it only as an
        // error.
        player.listener.onSurfaceError(player);
    }

    public PlaybackCompleteTask(@NonNull MoviePlayer player) {
        this.player = player;
    }
}
