/*
 * Holds an audio track's chunks in two time-ordered queues: those not yet handed to the decoder,
 * and those already handed over. AudioDecoder.start moves handed-over chunks back to the front of
 * the pending queue, so a restarted codec decodes them again in order.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/** 音声 chunk の列です。どちらも時刻順です。 */
public class AudioBuffer {
    /** デコーダーに渡した chunk (再生済みのものは再生時計が削除します) */
    @NonNull
    public final Deque<CacheChunk> chunks;
    /** まだデコーダーに渡していない chunk */
    @NonNull
    public final Deque<CacheChunk> backChunks;

    public AudioBuffer() {
        this.chunks = new ArrayDeque<>();
        // backChunks is a ConcurrentLinkedDeque, so appends from PartialCache.addAudio and the
        // decoder's polls need no outside lock; chunks is a plain ArrayDeque with no locking of
        // its own.
        this.backChunks = new ConcurrentLinkedDeque<>();
    }
}
