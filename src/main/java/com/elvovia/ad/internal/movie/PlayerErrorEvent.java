/*
 * An immutable pair of the player that failed and its AdError. AudioDecoder.report builds one and
 * posts it wrapped in a PlayerEventTask.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

// an error of a MoviePlayer, delivered by PlayerEventTask.
public class PlayerErrorEvent {
    @NonNull public final MoviePlayer player;
    @NonNull public final AdError error;

    public PlayerErrorEvent(@NonNull MoviePlayer player, @NonNull AdError error) {
        this.player = player;
        this.error = error;
    }
}
