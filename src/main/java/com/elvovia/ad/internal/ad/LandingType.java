package com.elvovia.ad.internal.ad;

/**
 * How the ad's landing page opens.
 */
public enum LandingType {
    REDIRECT_IN_BROWSER,
}
