/*
 * Holds the video chunk queues and the progress values that go with them. pendingChunks is a
 * ConcurrentLinkedDeque and submittedChunks a plain ArrayDeque. endOfStream and lastSampleTimeUs
 * are volatile, while the trim times are not.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/** 映像 chunk の状態です。 */
public class VideoFrameState {
    /** まだコーデックに送っていない chunk */
    @NonNull
    public final Deque<CacheChunk> pendingChunks;
    /** コーデックに送った chunk。デコーダーを開始し直すときに pendingChunks に戻します。再生済みのものは trimTimeUs で削除します。 */
    @NonNull
    public final Deque<CacheChunk> submittedChunks;
    public volatile boolean endOfStream;
    public volatile long lastSampleTimeUs;
    /** 最後にコーデックに送ったキーフレームの時刻。再生位置がここに達したら、これより前のサンプルを削除します。 */
    public long trimTimeUs;
    /** 削除を済ませた trimTimeUs */
    public long trimmedTimeUs;

    public VideoFrameState() {
        this.pendingChunks = new ConcurrentLinkedDeque<>();
        this.submittedChunks = new ArrayDeque<>();
    }
}
