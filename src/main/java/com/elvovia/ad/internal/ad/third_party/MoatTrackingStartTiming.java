package com.elvovia.ad.internal.ad.third_party;

/**
 * When Moat tracking of the ad starts.
 */
public enum MoatTrackingStartTiming {
    ON_LOAD,
    ON_IMPRESSION,
}
