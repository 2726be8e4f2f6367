/*
 * Runs when the decoder reports its first rendered frame: it moves a preparing player to READY and
 * posts MovieReadyTask to the player's main-looper handler.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.MovieReadyTask;
import com.elvovia.ad.internal.movie.MoviePlayer;

/** 最初のフレームが表示されたことをプレイヤーに伝え、準備中のプレイヤーを再生可能にします。 */
public class FirstFrameRenderedHandler implements MessageHandler {
    @NonNull
    public final VideoDecoder decoder;

    @Override
    public void handle(@NonNull Object sender) {
        // The decoder's host is taken to be a MoviePlayer; any other host throws
        // ClassCastException.
        MoviePlayer player = (MoviePlayer) decoder.host;
        // Only PREPARING moves on, so a player already READY or back in INIT after stop() is left
        // alone.
        if (player.state == MoviePlayer.PlaybackState.PREPARING) {
            player.state = MoviePlayer.PlaybackState.READY;
            player.handler.post(new MovieReadyTask(player));
        }
    }

    public FirstFrameRenderedHandler(@NonNull VideoDecoder decoder) {
        this.decoder = decoder;
    }
}
