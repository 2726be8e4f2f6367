package com.elvovia.ad.internal.ad;

/**
 * The player that plays the ad's movie: from a fully cached file or from a partial cache.
 */
public enum PlayerType {
    FULL_CACHE_PLAYER,
    PARTIAL_CACHE_PLAYER,
}
