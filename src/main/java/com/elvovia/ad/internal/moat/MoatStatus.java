package com.elvovia.ad.internal.moat;

/**
 * The initialization state of Moat.
 */
public enum MoatStatus {
    // not initialized yet
    UNSPECIFIED,
    // no Moat SDK, or no Application context
    NO_MOAT_SDK,
    // the Moat SDK is there but the media config does not enable it
    EXISTS_BUT_DISABLED,
    // Moat analytics has been started
    EXISTS_AND_ENABLED,
}
