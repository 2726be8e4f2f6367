package com.elvovia.ad.internal.ad;

/**
 * Who instructs how the ad is shown.
 */
public enum InstructionMode {
    INSTRUCTURED_BY_SERVER,
}
