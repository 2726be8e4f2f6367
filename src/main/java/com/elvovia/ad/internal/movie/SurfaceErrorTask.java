package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieEventListener;

public class SurfaceErrorTask implements Runnable {
    public final MediaPlayerController player;
    public SurfaceErrorTask(MediaPlayerController player) {
        this.player = player;
    }
    @Override
    public void run() {
        ((MovieEventListener) player.listener).onSurfaceError(player);
    }
}
