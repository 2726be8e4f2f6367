package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieEventListener;

public class SurfaceReadyTask implements Runnable {
    public final MediaPlayerController player;
    public SurfaceReadyTask(MediaPlayerController player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieEventListener) player.listener).onMovieReady(player);
    }
}
