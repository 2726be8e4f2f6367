/*
 * Drives a MediaCodec for either renderer subclass and links it to a CodecCallback. Input buffers
 * pass through offerInput. Either the callback fills one and queues it with queueChunk, or the
 * buffer waits in freeInputs until feed retries the waiting buffers on the handler thread. Decoded
 * buffers return to the codec through releaseOutputBuffer. Exceptions caught here and in the
 * subclasses become an AdError of type MEDIA_CODEC_RENDERER_ERROR through fail.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * MediaCodec を動かし、入出力バッファを CodecCallback に渡します。
 * コールバックはすべて handler のスレッドで呼ばれます。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaCodecRenderer {
    @NonNull
    public final MediaCodec mediaCodec;
    @NonNull
    public final CodecCallback callback;
    @NonNull
    public final Handler handler;
    /** 渡す chunk がなかった入力バッファ。feed() で渡し直します。 */
    @NonNull
    public final Deque<CodecInputBuffer> freeInputs;

    public interface CodecCallback {
        void onOutputFormatChanged(@NonNull MediaCodecRenderer codecRenderer,
                                   @NonNull MediaFormat newFormat);

        void onError(@NonNull MediaCodecRenderer codecRenderer, @NonNull AdError e);

        /** chunk を入力バッファに入れてコーデックに渡したら true を返します。 */
        boolean queueInputBuffer(@NonNull MediaCodecRenderer codecRenderer,
                                 @NonNull CodecInputBuffer inputBuffer);

        void onOutputBufferAvailable(@NonNull MediaCodecRenderer codecRenderer,
                                     @NonNull CodecOutputBuffer outputBuffer);
    }

    /** コーデックを設定して開始します。surface は映像の出力先です (音声では null)。 */
    public abstract void start(@NonNull MediaFormat format, @Nullable Surface surface);

    public void queueChunk(@NonNull CodecInputBuffer inputBuffer, @NonNull CacheChunk chunk, int size) {
        // The data is taken to start at offset 0 with size bytes, stamped with the chunk's time in
        // microseconds and no flags.
        mediaCodec.queueInputBuffer(inputBuffer.index, 0, size, chunk.timeUs, 0);
    }

    public void releaseOutputBuffer(@NonNull CodecOutputBuffer outputBuffer, boolean render) {
        mediaCodec.releaseOutputBuffer(outputBuffer.index, render);
    }

    public void release() {
        // Clearing freeInputs drops indexes that become invalid once the codec is released, so a
        // feed still pending finds nothing to offer.
        freeInputs.clear();
        try {
            mediaCodec.stop();
        } catch (IllegalStateException e) {
            // エラー状態のコーデックも解放する
        }
        mediaCodec.release();
    }

    /** chunk が追加されたので、残っていた入力バッファを渡し直します。どのスレッドからでも呼べます。 */
    public void feed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CodecInputBuffer in;
                // Buffers are retried from the front. At the first one the callback cannot fill,
                // offerInput puts it back and the loop stops. With freeInputs [A, B] and one new
                // chunk, A is queued and B stays.
                while ((in = freeInputs.pollFirst()) != null) {
                    if (!offerInput(in)) {
                        break;
                    }
                }
            }
        });
    }

    /** 入力バッファを callback に渡します。渡す chunk がなければ freeInputs に残して false を返します。 */
    boolean offerInput(@NonNull CodecInputBuffer in) {
        try {
            if (callback.queueInputBuffer(this, in)) {
                return true;
            }
            // addFirst puts the buffer that feed just polled back at the front, so the order of
            // waiting buffers is kept.
            freeInputs.addFirst(in);
        } catch (Exception e) {
            fail(e);
        }
        return false;
    }

    void fail(@NonNull Exception e) {
        callback.onError(this, new AdError(AdErrorType.MEDIA_CODEC_RENDERER_ERROR, e));
    }

    MediaCodecRenderer(@NonNull MediaCodec mediaCodec, @NonNull CodecCallback callback,
                       @NonNull Looper looper) {
        this.mediaCodec = mediaCodec;
        this.callback = callback;
        this.handler = new Handler(looper);
        this.freeInputs = new ArrayDeque<>();
    }
}
