/*
 * Runnable posted by onCompletion that reports completion through the listener's onSurfaceError
 * with the controller.
 */
package com.elvovia.ad.internal.movie;

public class SurfaceErrorTask implements Runnable {
    public final MediaPlayerController player;
    public SurfaceErrorTask(MediaPlayerController player) {
        this.player = player;
    }
    @Override
    public void run() {
        player.listener.onSurfaceError(player);
    }
}
