// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession;

import com.iab.omid.library.linecorp1.Omid;

public final class AdEvents {
    /**
     * Accepts a null or reused session; the SDK throws for either.
     */
    public static AdEvents createAdEvents(AdSession adSession) {
        Omid.calls.add("AdEvents.createAdEvents");
        return new AdEvents();
    }

    public void loaded() {
        Omid.calls.add("AdEvents.loaded");
    }

    public void impressionOccurred() {
        Omid.calls.add("AdEvents.impressionOccurred");
    }
}
