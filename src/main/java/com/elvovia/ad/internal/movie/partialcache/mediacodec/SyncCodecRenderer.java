/*
 * Polls a MediaCodec without callbacks. After start configures and starts the codec, each run pass
 * takes at most one input buffer and one output result with zero timeouts. It hands them to
 * offerInput or the CodecCallback and posts itself again after POLL_INTERVAL_MS. The running flag
 * ends the loop: an exception in a pass clears it and reports through fail, and release clears it
 * and removes the pending post before freeing the codec.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** handler のスレッドで dequeue をポーリングして動かします (API 21 未満)。 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressWarnings("deprecation")
public class SyncCodecRenderer extends MediaCodecRenderer implements Runnable {
    public static final long POLL_INTERVAL_MS = 10;
    public boolean running;

    @Override
    public void start(@NonNull MediaFormat format, @Nullable Surface surface) {
        try {
            mediaCodec.configure(format, surface, null, 0);
            mediaCodec.start();
        } catch (Exception e) {
            fail(e);
            // Without this return, a failed start would still begin polling.
            return;
        }
        running = true;
        handler.post(this);
    }

    /** 空いた入力バッファと、出力を 1 つずつ取り出します。 */
    @Override
    public void run() {
        if (!running) {
            return;
        }
        try {
            int in = mediaCodec.dequeueInputBuffer(0);
            if (in >= 0) {
                offerInput(new CodecInputBuffer(in, mediaCodec.getInputBuffers()[in]));
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out = mediaCodec.dequeueOutputBuffer(info, 0);
            // Only a format change and a real buffer index are handled; other negative results,
            // such as no output yet, wait for the next pass.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callback.onOutputFormatChanged(this, mediaCodec.getOutputFormat());
            } else if (out >= 0) {
                callback.onOutputBufferAvailable(this,
                        new CodecOutputBuffer(info, out, mediaCodec.getOutputBuffers()[out]));
            }
        } catch (Exception e) {
            running = false;
            fail(e);
            return;
        }
        handler.postDelayed(this, POLL_INTERVAL_MS);
    }

    @Override
    public void release() {
        running = false;
        handler.removeCallbacks(this);
        super.release();
    }

    public SyncCodecRenderer(@NonNull MediaCodec mediaCodec, @NonNull CodecCallback callback,
                             @NonNull Looper looper) {
        super(mediaCodec, callback, looper);
    }
}
