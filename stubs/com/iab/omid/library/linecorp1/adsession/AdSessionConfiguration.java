// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession;

import com.iab.omid.library.linecorp1.Omid;

public final class AdSessionConfiguration {
    /**
     * Accepts Owner.NONE as impression owner; the SDK rejects it.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        Omid.calls.add("AdSessionConfiguration.createAdSessionConfiguration " + creativeType + " " + impressionType);
        return new AdSessionConfiguration();
    }
}
