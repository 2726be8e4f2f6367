/*
 * Runnable posted by onPrepared after first-frame preparation that reports the controller to the
 * listener's onMovieReady.
 */
package com.elvovia.ad.internal.movie;

public class SurfaceReadyTask implements Runnable {
    public final MediaPlayerController player;
    public SurfaceReadyTask(MediaPlayerController player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.listener.onMovieReady(player);
    }
}
