package com.elvovia.ad.internal.ad;

/**
 * What a click on the ad does.
 */
public enum ClickAction {
    REDIRECT_IN_BROWSER,
}
