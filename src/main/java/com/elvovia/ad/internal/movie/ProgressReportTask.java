package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieEventListener;

public class ProgressReportTask implements Runnable {
    public final MediaPlayerController player;
    public ProgressReportTask(MediaPlayerController player) {
        this.player = player;
    }
    @Override
    public void run() {
        ((MovieEventListener) player.listener).onProgress(player.getPosition());
    }
}
