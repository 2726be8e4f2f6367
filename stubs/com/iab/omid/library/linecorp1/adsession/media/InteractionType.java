// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession.media;

/**
 * The SDK declares more interaction types than this.
 */
public enum InteractionType {
    CLICK("click");

    private final String name;

    InteractionType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
