package com.elvovia.ad.internal.handler;

import androidx.annotation.NonNull;

// handles a message run on a looper; sender is what the poster hands in (e.g. the PartialCache).
public interface MessageHandler {
    void handle(@NonNull Object sender);
}
