/*
 * Holds one decoded output buffer: its BufferInfo (offset, size, timestamp, flags), the index that
 * releaseOutputBuffer hands back to the codec, and the buffer contents when there are any.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** コーデックの出力バッファです。映像を surface に出力する場合 data は null のことがあります。 */
public class CodecOutputBuffer {
    @NonNull
    public final MediaCodec.BufferInfo bufferInfo;
    public final int index;
    @Nullable
    public final ByteBuffer data;

    public CodecOutputBuffer(@NonNull MediaCodec.BufferInfo bufferInfo, int index,
                             @Nullable ByteBuffer data) {
        this.bufferInfo = bufferInfo;
        this.index = index;
        this.data = data;
    }
}
