/*
 * Carries one block of PCM bytes to AudioOutput.write when run, so the write can be posted to the
 * output's handler as a Runnable.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

/** デコードした PCM を AudioOutput に書き込みます。 */
public class AudioWriteTask implements Runnable {
    @NonNull
    public final AudioOutput output;
    @NonNull
    public final byte[] bytes;

    @Override
    public void run() {
        output.write(bytes);
    }

    public AudioWriteTask(@NonNull AudioOutput output, @NonNull byte[] bytes) {
        this.output = output;
        this.bytes = bytes;
    }
}
