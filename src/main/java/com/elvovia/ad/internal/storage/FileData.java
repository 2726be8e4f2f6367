package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

// The bytes read from a file
public class FileData {
    @NonNull public final byte[] bytes;
    public final int length;

    public FileData(@NonNull byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }
}
