/*
 * Runnable that reports the MoviePlayer to its listener's onMovieReady when run.
 */
package com.elvovia.ad.internal.movie;

public class MovieReadyTask implements Runnable {
    public final MoviePlayer player;
    public MovieReadyTask(MoviePlayer player) {
        this.player = player;
    }
    @Override
    public void run() {
        player.listener.onMovieReady(player);
    }
}
