package com.elvovia.ad.internal;

// how much of an ad is cached: nothing yet, enough to start playing, all of it
public enum CompletionState {
    NEVER,
    ENOUGH,
    COMPLETE,
}
