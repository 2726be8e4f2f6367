/*
 * Runnable posted by pause that passes the controller's getPosition value to the listener's
 * onProgress.
 */
package com.elvovia.ad.internal.movie;

public class ProgressReportTask implements Runnable {
    public final MediaPlayerController player;
    public ProgressReportTask(MediaPlayerController player) {
        this.player = player;
    }
    @Override
    public void run() {
        player.listener.onProgress(player.getPosition());
    }
}
