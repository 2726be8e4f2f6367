/*
 * Maps the MoviePlayer's state onto the audio output and the cache's current decoder. Playing
 * starts output, INIT/COMPLETE/ERROR release both, and any other state pauses. The state is fixed
 * at construction from whether an output exists, and every method is a no-op without an output.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

/** プレイヤーの状態に音声を合わせます。音声のない動画では何もしません。 */
public class AudioController {
    public enum AudioControllerState {
        /** 音声トラックのない動画 */
        INIT_SOUND_TRACK_LESS,
        /** デコードした音声を出力します (消音は AudioOutput の音量で行います) */
        PLAYING_ENABLED,
    }
    @NonNull
    public final MoviePlayer player;
    @Nullable
    public final AudioOutput output;
    @NonNull
    public final AudioControllerState state;

    /** プレイヤーの状態が変わりました。デコーダーのスレッドで呼ばれます。 */
    public void onPlaybackStateChanged(@NonNull PartialCache partialCache) {
        AudioDecoder decoder = partialCache.audioDecoder;
        // Nothing to drive when there is no sound track or the player has not attached a decoder
        // yet.
        if (output == null || decoder == null) {
            return;
        }
        switch (player.state) {
            // Only output is started; the decoder is left in its current state here.
            case PLAYING:
                output.play();
                break;
            // These states end the audio session: the decoder is released before the output.
            case INIT:
            case COMPLETE:
            case ERROR:
                decoder.release();
                output.release();
                break;
            default:
                // Any other player state pauses: a decoder marked PLAYING drops back to READY, so
                // it stays decodable but is not treated as playing.
                if (decoder.state == AudioDecoder.DecoderState.PLAYING) {
                    decoder.state = AudioDecoder.DecoderState.READY;
                }
                output.pause();
        }
    }

    public void setVolume(boolean on) {
        if (output != null) {
            output.setVolume(on);
        }
    }

    public AudioController(@NonNull MoviePlayer player, @Nullable AudioOutput output) {
        this.player = player;
        this.output = output;
        // A null output is read as a movie without a sound track.
        this.state = output == null ? AudioControllerState.INIT_SOUND_TRACK_LESS
                : AudioControllerState.PLAYING_ENABLED;
    }
}
