package com.elvovia.ad.internal.ad.beacon;

/**
 * The playback event a beacon reports.
 */
public enum BeaconType {
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    CLICK,
}
