/*
 * Plays decoded 16-bit PCM through an AudioTrack that onFormatChanged rebuilds for each new output
 * format, releasing the old track first. The track and volume flag are volatile so write,
 * setVolume, play and pause can read them from another thread; each copies the track into a local
 * once and does nothing while it is null. setVolume stores the flag even when there is no track,
 * and onFormatChanged applies it to each new track, so muting before the format is known still
 * holds.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** デコードした 16 bit PCM を AudioTrack で鳴らします。書き込みは handler のスレッドで行います。 */
public class AudioOutput implements AudioDecoder.OutputListener {
    @NonNull
    public final Handler handler;
    @Nullable
    public volatile AudioTrack track;
    public volatile boolean volumeOn;

    /** 出力形式に合う AudioTrack を作って再生を始めます。1 秒先まで書き込めるバッファを持たせます。 */
    @SuppressWarnings("deprecation")
    public void onFormatChanged(@NonNull MediaFormat format) {
        release();
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Any channel count other than 1 gets a stereo mask.
        int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The buffer is the larger of the platform minimum and rate × channels × 2 bytes per
        // sample × 2; for 44100 Hz stereo that is 44100 × 2 × 2 × 2 = 352800 bytes.
        int size = Math.max(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT),
                rate * channels * 2 * 2);
        AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track = t;
        setVolume(volumeOn);
        t.play();
    }

    public void write(@NonNull byte[] bytes) {
        AudioTrack t = track;
        if (t != null) {
            t.write(bytes, 0, bytes.length);
        }
    }

    @SuppressWarnings("deprecation")
    public void setVolume(boolean on) {
        volumeOn = on;
        AudioTrack t = track;
        if (t != null) {
            float v = on ? 1f : 0f;
            t.setStereoVolume(v, v);
        }
    }

    public void play() {
        AudioTrack t = track;
        if (t != null) {
            t.play();
        }
    }

    public void pause() {
        AudioTrack t = track;
        if (t != null) {
            t.pause();
        }
    }

    public void release() {
        AudioTrack t = track;
        if (t != null) {
            // The field is cleared before release, so a later write or setVolume that reads it
            // skips the released track.
            track = null;
            t.release();
        }
    }

    public AudioOutput(@NonNull Handler handler) {
        this.handler = handler;
        this.volumeOn = true;
    }
}
