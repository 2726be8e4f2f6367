package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieEventListener;

public class MovieReadyTask implements Runnable {
    public final MoviePlayer player;
    public MovieReadyTask(MoviePlayer player) {
        this.player = player;
    }
    @Override
    public void run() {
        ((MovieEventListener) player.listener).onMovieReady(player);
    }
}
