/*
 * Drives one video track through a MediaCodecRenderer as that codec's callback. It feeds queued
 * cache chunks into codec input buffers after rewriting them to start-code form, and for each
 * decoded frame decides whether to drop, render or hold it. RendererState gates every callback:
 * INIT and the two error states ignore codec events, FIRST_FRAME_RENDERING waits for the first
 * frame at or after firstFrameTimeUs, and later states keep frames in pendingSamples. Chunk queues
 * are shared with the owning VideoDecoder's frame state, and errors are reported to the player
 * only once.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.PlayerErrorEvent;
import com.elvovia.ad.internal.movie.PlayerEventTask;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecInputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * フレーム単位での動画再生を管理するクラスです。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoSampleRenderer implements MediaCodecRenderer.CodecCallback {
    @NonNull
    public final MediaFormat format;
    @NonNull
    public final RendererCallback host;
    /**
     * Null until startDecoder creates it and again after release; callbacks that come from any
     * other instance are ignored.
     */
    @Nullable
    public MediaCodecRenderer codec;
    public enum RendererState{
        /** 最初のフレームのデコードを開始します。 */
        INIT,
        /** 最初のフレーム用のデータ送信が行われるか、そのデータからデコードされたフレームのレンダリングが行われています。 */
        FIRST_FRAME_RENDERING,
        /** 再生位置にあるフレームのレンダリングが完了し、再生可能です。 */
        READY,
        /** 再生を行なっています。 */
        PLAYING,
        /** 上位にエラーを通知しました。 */
        ERROR,
        /** 上位にエラーを通知し、コーデック関連のリソースを解放しました。 */
        ERROR_RELEASED,
    }
    public RendererState state;
    @NonNull
    public final Handler handler;
    /** 未レンダリング frame のリスト。 */
    @NonNull
    public final Deque<CodecOutputBuffer> pendingSamples;
    /**
     * Set by startDecoder to the playback position at the moment decoding starts.
     */
    public long firstFrameTimeUs;
    /** この時刻より前のフレームは保持せずにレンダリングします。 */
    public long readyTimeUs;

    public VideoSampleRenderer(@NonNull MediaFormat format, @NonNull Handler handler,
                        @NonNull RendererCallback host) {
        this.format = format;
        this.handler = handler;
        this.host = host;
        state = RendererState.INIT;
        readyTimeUs = 0;
        this.pendingSamples = new ArrayDeque<>();
    }
    /** レンダラーからの通知先です。 */
    public interface RendererCallback {
    }

    /** コーデックを解放し、未レンダリング frame を破棄します。 */
    public void release(){
        // release can be called repeatedly: INIT and ERROR_RELEASED return at once, ERROR moves to
        // ERROR_RELEASED, and every other state goes back to INIT so startDecoder may build a new
        // codec.
        if (this.state == RendererState.INIT || this.state == RendererState.ERROR_RELEASED) {
            return; // まだ何も実行していないか、すでに解放済み
        } else if (this.state == RendererState.ERROR) {
            this.state = RendererState.ERROR_RELEASED;
        } else {
            // この場合すでにコーデックでのエラー等があって停止したかもしれないが、再び INIT に戻す。
            this.state = RendererState.INIT;
        }
        final MediaCodecRenderer rendererCodec = this.codec;
        if (rendererCodec != null) {
            rendererCodec.release();
            this.codec = null;
        }
        pendingSamples.clear();
    }

    /**
     * 先頭の未レンダリング frame が指定した再生位置より前かどうかを返します。
     *
     * @param ts 再生位置のタイムスタンプ (マイクロ秒)
     */
    public final boolean hasSampleBefore(long ts) {
        // Example: a head frame at 500 us with ts 600 gives true; an empty queue gives false
        // whatever ts is.
        return !pendingSamples.isEmpty()
                && pendingSamples.peekFirst().bufferInfo.presentationTimeUs < ts;
    }

    /** {@link MediaCodecRenderer.CodecCallback}の実装です。 */
    @Override
    public void onOutputFormatChanged(@NonNull MediaCodecRenderer codecRenderer,
                                      @NonNull MediaFormat newFormat) {
        // 何もしない
    }

    @Override
    public void onError(@NonNull MediaCodecRenderer codecRenderer,
                        @NonNull AdError e) {
        // Only the first error is reported; later ones, including conversion failures from
        // queueInputBuffer, are dropped until release.
        if (this.state == RendererState.ERROR || this.state == RendererState.ERROR_RELEASED) {
            return;
        }
        this.state = RendererState.ERROR;
        MoviePlayer player = (MoviePlayer) ((VideoDecoder) host).host;
        AdError error = new AdError(
                AdErrorType.VIDEO_SAMPLE_BUFFER_RENDERER_ON_ERROR,
                null, null, e);
        PlayerErrorEvent event = new PlayerErrorEvent(player, error);
        player.handler.postAtFrontOfQueue(new PlayerEventTask(player, event));
    }

    /** {@link MediaCodecRenderer.CodecCallback}の実装です。 */
    @Override
    public boolean queueInputBuffer(@NonNull MediaCodecRenderer codecRenderer,
                                    @NonNull CodecInputBuffer inputBuffer) {
        if (this.state == RendererState.INIT || this.state == RendererState.ERROR
                || this.state == RendererState.ERROR_RELEASED) {
            return false;
        }
        // Rejects input requests from a codec other than the current one, such as one already
        // released.
        if (this.codec != codecRenderer) {
            return false;
        }
        VideoFrameState videoFrameState = ((VideoDecoder) host).partialCache.frameState;
        // Chunks are consumed oldest first; returning false means nothing was queued into this
        // buffer.
        CacheChunk chunk = videoFrameState.pendingChunks.pollFirst();
        if (chunk == null) {
            return false;
        }
        if (chunk.type == 1) {
            // キーフレームの場合は時刻を記録する
            videoFrameState.trimTimeUs = chunk.timeUs;
        }
        // The chunk is recorded as submitted before conversion, so startDecoder can move it back
        // to pending if the codec is replaced.
        videoFrameState.submittedChunks.addLast(chunk);
        // 長さ付きの NAL ユニット列をスタートコード区切りの形式に変換する処理
        int annexbSize;
        try {
            ByteBuffer b = inputBuffer.buffer;
            // wrap sets the position to chunk.offset, so r.position() is also a direct index into
            // chunk.data for the bulk put below.
            ByteBuffer r = ByteBuffer.wrap(chunk.data, chunk.offset, chunk.length);
            ((Buffer) b).rewind();
            // Each NAL unit is a 4-byte big-endian length followed by that many bytes. The length
            // is replaced by 00 00 00 01, so a well-formed chunk keeps its size. Example: 00 00 00
            // 03 x y z 00 00 00 02 p q becomes 00 00 00 01 x y z 00 00 00 01 p q, 13 bytes.
            while (r.position() < r.limit()) {
                int nalsize = r.getInt();
                byte[] annexbStartCode = new byte[]{0, 0, 0, 1};
                b.put(annexbStartCode);
                // A length that runs past the chunk, or an input buffer too small for the result,
                // makes a read or put throw. That failure is reported through onError.
                b.put(r.array(), r.position(), nalsize);
                ((Buffer) r).position(r.position() + nalsize);
            }
            annexbSize = b.position();
            ((Buffer) b).position(0);
            ((Buffer) b).limit(annexbSize);
        } catch (Exception e) {
            // 変換できない場合はエラーとして扱う
            onError(this.codec, new AdError(
                    AdErrorType.VIDEO_SAMPLE_BUFFER_RENDERER_QUEUE_INPUT_BUFFER,
                    e));
            // The chunk stays in submittedChunks, but nothing is queued to the codec for this
            // buffer.
            return true;
        }
        // 変換したデータをコーデックに渡す
        this.codec.queueChunk(inputBuffer, chunk, annexbSize);
        return true;
    }

    /** {@link MediaCodecRenderer.CodecCallback}の実装です。 */
    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodecRenderer codecRenderer,
                                        @NonNull CodecOutputBuffer outputBuffer) {
        if (this.state == RendererState.INIT || this.state == RendererState.ERROR
                || this.state == RendererState.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codecRenderer) {
            return;
        }

        // バッファのサイズが 0 なら releaseOutputBuffer を呼ばない
        if (outputBuffer.bufferInfo.size == 0) {
            return;
        }
        if (this.state == RendererState.FIRST_FRAME_RENDERING) {
            // 初めてのレンダリングではここに来る。
            if (outputBuffer.bufferInfo.presentationTimeUs < this.firstFrameTimeUs) {
                this.codec.releaseOutputBuffer(outputBuffer, false);
            } else {
                this.codec.releaseOutputBuffer(outputBuffer, true);
                // レンダリングしたことを確認したら、上位に準備完了したことを通知する
                this.state = RendererState.READY;
                VideoDecoder decoder = (VideoDecoder) host;
                FirstFrameRenderedHandler readyHandler = new FirstFrameRenderedHandler(decoder);
                // The ready notification runs on the decoder's looper inside DecodeTask, so an
                // exception from it becomes a player error.
                decoder.handler.post(new DecodeTask(decoder, readyHandler));
            }
            return;
        }
        // Once any frame is held, every later frame is held too so presentation order is kept.
        // Example with readyTimeUs 1000 and an empty queue: 900 is rendered now and 1100 is held,
        // and a following 950 is then held behind 1100.
        if (!this.pendingSamples.isEmpty() ||
                outputBuffer.bufferInfo.presentationTimeUs >= this.readyTimeUs) {
            pendingSamples.addLast(outputBuffer);
        } else {
            // readyTimeUs より前のものはすぐにレンダリングする
            this.codec.releaseOutputBuffer(outputBuffer, true);
        }
    }
}
