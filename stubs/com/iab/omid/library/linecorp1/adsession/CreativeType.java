// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession;

/**
 * The SDK declares more creative types than these.
 */
public enum CreativeType {
    NATIVE_DISPLAY("nativeDisplay"),
    VIDEO("video");

    private final String name;

    CreativeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
