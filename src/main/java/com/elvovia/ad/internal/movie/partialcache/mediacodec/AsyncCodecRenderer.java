/*
 * Runs MediaCodec in callback mode. start installs a callback that hands each free input buffer to
 * offerInput and each output buffer or format change to the shared CodecCallback, then configures
 * and starts the codec. Codec errors, exceptions from the output callback, and failures while
 * setting up all go to fail, which reports them through CodecCallback.onError.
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

/** MediaCodec のコールバックモードで動かします (API 21 以上)。 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AsyncCodecRenderer extends MediaCodecRenderer {

    @Override
    public void start(@NonNull MediaFormat format, @Nullable Surface surface) {
        MediaCodec.Callback cb = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                offerInput(new CodecInputBuffer(index, codec.getInputBuffer(index)));
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index,
                                                @NonNull MediaCodec.BufferInfo info) {
                try {
                    callback.onOutputBufferAvailable(AsyncCodecRenderer.this,
                            new CodecOutputBuffer(info, index, codec.getOutputBuffer(index)));
                } catch (Exception e) {
                    fail(e);
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                fail(e);
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat f) {
                callback.onOutputFormatChanged(AsyncCodecRenderer.this, f);
            }
        };
        try {
            // Only API 23 and up accept a Handler, which puts the callbacks on the renderer's
            // handler thread; the older setCallback takes no Handler, so there the callbacks are
            // not routed through handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaCodec.setCallback(cb, handler);
            } else {
                mediaCodec.setCallback(cb);
            }
            // MediaCodec requires setCallback before configure for callback mode, so this order
            // must stay.
            mediaCodec.configure(format, surface, null, 0);
            mediaCodec.start();
        } catch (Exception e) {
            fail(e);
        }
    }

    public AsyncCodecRenderer(@NonNull MediaCodec mediaCodec, @NonNull CodecCallback callback,
                              @NonNull Looper looper) {
        super(mediaCodec, callback, looper);
    }
}
