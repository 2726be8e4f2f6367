package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

// the player handles an error event: it stops in ERROR, releases its decoders and tells the listener once.
public class PlayerEventTask implements Runnable {
    @NonNull public final MoviePlayer player;
    @NonNull public final PlayerErrorEvent event;

    @Override
    public void run() {
        // Further errors are dropped while in ERROR, so onError fires once.
        if (player.state == MoviePlayer.PlaybackState.ERROR) {
            return;
        }
        // Halt first, so the clock and decoders stop before the listener reacts.
        player.halt(MoviePlayer.PlaybackState.ERROR);
        player.listener.onError(event.error);
    }

    public PlayerEventTask(@NonNull MoviePlayer player, @NonNull PlayerErrorEvent event) {
        this.player = player;
        this.event = event;
    }
}
