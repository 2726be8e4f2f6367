// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession;

import com.iab.omid.library.linecorp1.Omid;

import java.util.List;

public final class AdSessionContext {
    /**
     * A null partner fails with NullPointerException; the SDK throws IllegalArgumentException.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        Omid.calls.add("AdSessionContext.createNativeAdSessionContext " + partner.name + " " + omidJsScriptContent);
        return new AdSessionContext();
    }
}
