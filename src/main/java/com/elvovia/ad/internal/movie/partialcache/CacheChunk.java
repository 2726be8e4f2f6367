/*
 * One immutable media sample as stored in the partial cache: a slice of a byte array, plus its
 * presentation time in microseconds and a type marker.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

/** キャッシュされた 1 サンプル分のデータです。映像では長さ付き NAL ユニットの列です。 */
public class CacheChunk {
    @NonNull
    public final byte[] data;
    /**
     * The sample occupies data[offset, offset + length); AudioDecoder copies exactly that range
     * into the codec's input buffer.
     */
    public final int offset;
    public final int length;
    public final long timeUs;
    /** 1 はキーフレーム */
    public final int type;

    public CacheChunk(@NonNull byte[] data, int offset, int length, long timeUs, int type) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.timeUs = timeUs;
        this.type = type;
    }
}
