package com.elvovia.ad.internal.moat;

import androidx.annotation.Nullable;

/**
 * A Moat SDK call failed: the SDK is missing or the reflective call threw.
 */
public class MoatException extends Exception {
    public MoatException(@Nullable Throwable cause) {
        super(cause);
    }
}
