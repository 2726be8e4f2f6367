/*
 * Decodes the audio chunks of a partial cache with a MediaCodec and queues the results, in order,
 * for playback. The codec is wrapped in an AsyncCodecRenderer on API 21 and later, or a
 * SyncCodecRenderer before that, both on the handler's looper. Its callbacks pull input from the
 * AudioBuffer and push format changes and output buffers onto pendingItems. start goes from INIT
 * to READY, release returns to INIT, and report moves to ERROR, which no later call leaves. Each
 * callback first checks that it came from the current codec, so events from a released codec are
 * dropped.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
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
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncCodecRenderer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecInputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecRenderer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.SyncCodecRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * AudioBuffer の chunk をデコードし、出力を pendingItems に時刻順にためます。
 * 再生時計が時刻になったものを出力先に渡します。すべて handler のスレッドで動きます。
 */
public class AudioDecoder implements MediaCodecRenderer.CodecCallback {
    public enum DecoderState {
        INIT,
        /** デコード中で、再生できます。 */
        READY,
        PLAYING,
        ERROR,
    }
    public enum DecodedItemType {
        OUTPUT_FORMAT_CHANGE,
        OUTPUT_BUFFER,
    }
    /** 出力先です。 */
    public interface OutputListener {
    }
    public static class DecodedItem {
        @NonNull
        public final DecodedItemType type;
        @Nullable
        public final CodecOutputBuffer buffer;
        @Nullable
        public final MediaFormat format;

        public DecodedItem(@NonNull DecodedItemType type, @Nullable CodecOutputBuffer buffer,
                           @Nullable MediaFormat format) {
            this.type = type;
            this.buffer = buffer;
            this.format = format;
        }
    }
    @NonNull
    public final MediaFormat format;
    @NonNull
    public final AudioBuffer audioBuffer;
    @NonNull
    public final Handler handler;
    @NonNull
    public final OutputListener outputListener;
    @NonNull
    public final MoviePlayer player;
    @NonNull
    public final Deque<DecodedItem> pendingItems;
    /**
     * Null before start, after release, or when creating the codec failed; callbacks compare
     * against it to reject a stale renderer.
     */
    @Nullable
    public MediaCodecRenderer codec;
    public DecoderState state;
    /** この時刻より前のデータを出力先に渡します。 */
    public long readyTimeUs;

    /** コーデックを作ってデコードを始めます。 */
    public void start() {
        // Starting twice would leak a codec, so only INIT may start; READY, PLAYING and ERROR
        // return at once.
        if (state != DecoderState.INIT) {
            return;
        }
        // 無駄になった chunk を戻す
        while (!audioBuffer.chunks.isEmpty()) {
            // Moving items from the back of chunks onto the front of backChunks keeps time order.
            // For example, chunks [a, b] with backChunks [c] becomes [b, c] and then [a, b, c], so
            // the new codec decodes a first.
            audioBuffer.backChunks.addFirst(audioBuffer.chunks.pollLast());
        }
        MediaCodec mediaCodec;
        try {
            mediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            report(new AdError(AdErrorType.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, e));
            return;
        }
        // The renderer is chosen by platform level, and both run their callbacks on the handler's
        // looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec = new AsyncCodecRenderer(mediaCodec, this, handler.getLooper());
        } else {
            codec = new SyncCodecRenderer(mediaCodec, this, handler.getLooper());
        }
        // Set before codec.start, so an error reported during start leaves ERROR in place instead
        // of being overwritten with READY.
        state = DecoderState.READY;
        codec.start(format, null);
    }

    /** コーデックを解放し、未出力のデータを破棄します。 */
    public void release() {
        // ERROR is kept, so a released decoder that failed stays silent and refuses input;
        // otherwise INIT allows start to run again.
        if (state != DecoderState.ERROR) {
            state = DecoderState.INIT;
        }
        MediaCodecRenderer c = codec;
        // The field is cleared before the codec is released, so any callback it fires meanwhile
        // fails the current-codec check.
        codec = null;
        // Queued output buffers belong to the codec being released, so they are dropped rather
        // than played.
        pendingItems.clear();
        if (c != null) {
            c.release();
        }
    }

    /** 出力バッファの PCM をコピーし、バッファをコーデックに返します。 */
    @NonNull
    public byte[] copyBytes(@NonNull CodecOutputBuffer outputBuffer) {
        MediaCodec.BufferInfo info = outputBuffer.bufferInfo;
        // The array is sized from the buffer info even when data is null, in which case it stays
        // zero-filled.
        byte[] bytes = new byte[info.size];
        ByteBuffer data = outputBuffer.data;
        if (data != null) {
            ((Buffer) data).limit(info.offset + info.size);
            ((Buffer) data).position(info.offset);
            // The limit is set before the position because a position beyond the current limit
            // would throw. Example: offset 16, size 4096 gives limit 4112, position 16, and reads
            // 4096 bytes. The casts to Buffer keep these calls on Buffer's own methods.
            data.get(bytes);
        }
        MediaCodecRenderer c = codec;
        if (c != null) {
            // The buffer goes back to the codec without rendering; if the codec was released
            // meanwhile, there is nothing to return it to.
            c.releaseOutputBuffer(outputBuffer, false);
        }
        return bytes;
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodecRenderer codecRenderer,
                                      @NonNull MediaFormat newFormat) {
        // Format changes are queued in the same order as the buffers, so each applies from its
        // position in the stream.
        if (codecRenderer == codec) {
            pendingItems.addLast(new DecodedItem(DecodedItemType.OUTPUT_FORMAT_CHANGE, null, newFormat));
        }
    }

    @Override
    public void onError(@NonNull MediaCodecRenderer codecRenderer, @NonNull AdError e) {
        // Errors from a codec that has already been replaced or released are ignored.
        if (codecRenderer == codec) {
            report(e);
        }
    }

    @Override
    public boolean queueInputBuffer(@NonNull MediaCodecRenderer codecRenderer,
                                    @NonNull CodecInputBuffer inputBuffer) {
        if (codecRenderer != codec || state == DecoderState.ERROR) {
            return false;
        }
        // Returning false means the input buffer was not used, e.g. when no chunk is cached yet;
        // PartialCache.addAudio later calls feed again.
        CacheChunk chunk = audioBuffer.backChunks.pollFirst();
        if (chunk == null) {
            return false;
        }
        // The chunk is recorded as handed over, so start can move it back if this codec is
        // discarded.
        audioBuffer.chunks.addLast(chunk);
        ((Buffer) inputBuffer.buffer).clear();
        inputBuffer.buffer.put(chunk.data, chunk.offset, chunk.length);
        // The buffer is cleared before the copy, so the chunk starts at position 0 and exactly
        // chunk.length bytes are queued.
        codecRenderer.queueChunk(inputBuffer, chunk, chunk.length);
        return true;
    }

    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodecRenderer codecRenderer,
                                        @NonNull CodecOutputBuffer outputBuffer) {
        if (codecRenderer == codec) {
            pendingItems.addLast(new DecodedItem(DecodedItemType.OUTPUT_BUFFER, outputBuffer, null));
        }
    }

    /** 最初のエラーだけをプレイヤーに伝えます。 */
    void report(@NonNull AdError error) {
        // Only the first error reaches the player; later ones, even after release, return here.
        if (state == DecoderState.ERROR) {
            return;
        }
        state = DecoderState.ERROR;
        PlayerErrorEvent event = new PlayerErrorEvent(player, error);
        // Posted at the front of the player's queue, so the error event runs before messages
        // already waiting there.
        player.handler.postAtFrontOfQueue(new PlayerEventTask(player, event));
    }

    public AudioDecoder(@NonNull MediaFormat format, @NonNull AudioBuffer audioBuffer,
                        @NonNull Handler handler, @NonNull OutputListener outputListener,
                        @NonNull MoviePlayer player) {
        this.format = format;
        this.audioBuffer = audioBuffer;
        this.handler = handler;
        this.outputListener = outputListener;
        this.player = player;
        this.pendingItems = new ArrayDeque<>();
        this.state = DecoderState.INIT;
    }
}
