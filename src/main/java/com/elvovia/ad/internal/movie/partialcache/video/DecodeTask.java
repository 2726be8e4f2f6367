/*
 * Runs a MessageHandler against the decoder's partial cache on whichever looper posts it. Any
 * Throwable it raises is turned into a player error event, so it does not escape that looper
 * thread.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.PlayerErrorEvent;
import com.elvovia.ad.internal.movie.PlayerEventTask;

/**
 * MessageHandler のラッパー
 * ハンドラー内での例外を捕捉するための実装
 */
public class DecodeTask implements Runnable {
    public final VideoDecoder videoDecoder;
    public final MessageHandler messageHandler;
    public DecodeTask(VideoDecoder videoDecoder, MessageHandler messageHandler) {
        this.videoDecoder = videoDecoder;
        this.messageHandler = messageHandler;
    }

    @Override
    public void run() {
        try {
            messageHandler.handle(videoDecoder.partialCache);
        } catch (Throwable t) {
            // The decoder's host must be a MoviePlayer. The event goes to the front of the
            // player's queue so it runs before events already waiting there.
            MoviePlayer player = (MoviePlayer) videoDecoder.host;
            AdError error = new AdError(
                    AdErrorType.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PLAYER_UNCAUGHT_EXCEPTION,
                    null, t, null);
            PlayerErrorEvent event = new PlayerErrorEvent(player, error);
            player.handler.postAtFrontOfQueue(new PlayerEventTask(player, event));
        }
    }
}
