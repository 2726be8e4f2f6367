/*
 * Pairs an input buffer's codec index with its ByteBuffer; the data is written into the buffer and
 * then queued by the index.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/** コーデックの入力バッファです。 */
public class CodecInputBuffer {
    public final int index;
    @NonNull
    public final ByteBuffer buffer;

    public CodecInputBuffer(int index, @NonNull ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }
}
