/*
 * Buffers decoded-to-be video and audio samples while a movie downloads, and wakes the matching
 * codec as each one arrives. Video chunks go into the VideoFrameState, and audio chunks into the
 * AudioBuffer's not-yet-decoded queue. Each add then calls feed on the current renderer's codec,
 * so input is queued as soon as both data and a codec buffer exist. The player attaches the
 * renderer and audio decoder later through the volatile fields; until then, chunks only
 * accumulate.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioBuffer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoFrameState;
import com.elvovia.ad.internal.movie.partialcache.video.VideoSampleRenderer;

/**
 * 再生しながら埋めていくキャッシュです。呼び出し側が映像と音声の chunk を時刻順に追加します。
 * 時刻はこのキャッシュの先頭からのマイクロ秒です。
 */
public class PartialCache {
    @NonNull
    public final MediaFormat videoFormat;
    /** 音声のない動画では null */
    @Nullable
    public final MediaFormat audioFormat;
    public final long durationUs;
    @NonNull
    public final VideoFrameState frameState;
    @NonNull
    public final AudioBuffer audioBuffer;
    /** プレイヤーが設定します。映像を最後まで再生すると null になります。 */
    @Nullable
    public volatile VideoSampleRenderer renderer;
    /** 音声のある動画でプレイヤーが設定します。 */
    @Nullable
    public volatile AudioDecoder audioDecoder;
    /** 再生位置 */
    public volatile long positionUs;
    /**
     * Time of the most recently added audio chunk, updated by addAudio.
     */
    public volatile long lastAudioTimeUs;

    /** 映像の chunk を追加し、入力を待つコーデックに渡します。 */
    public void addVideo(@NonNull CacheChunk chunk) {
        // The chunk is stored before the codec is poked, so feed can find it.
        frameState.pendingChunks.addLast(chunk);
        frameState.lastSampleTimeUs = chunk.timeUs;
        // The volatile field is read once into a local, so a concurrent change to null between the
        // check and the call cannot cause a NullPointerException.
        VideoSampleRenderer r = renderer;
        MediaCodecRenderer codec = r != null ? r.codec : null;
        if (codec != null) {
            codec.feed();
        }
    }

    /** 音声の chunk を追加し、入力を待つコーデックに渡します。 */
    public void addAudio(@NonNull CacheChunk chunk) {
        audioBuffer.backChunks.addLast(chunk);
        lastAudioTimeUs = chunk.timeUs;
        AudioDecoder d = audioDecoder;
        MediaCodecRenderer codec = d != null ? d.codec : null;
        if (codec != null) {
            codec.feed();
        }
    }

    /** 動画の最後までキャッシュしました。 */
    public void endOfStream() {
        // Only marks the video state; nothing is fed here.
        frameState.endOfStream = true;
    }

    public PartialCache(@NonNull MediaFormat videoFormat, @Nullable MediaFormat audioFormat,
                        long durationUs) {
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
        this.durationUs = durationUs;
        // Both buffers start empty, and the renderer and decoder start null.
        this.frameState = new VideoFrameState();
        this.audioBuffer = new AudioBuffer();
    }
}
