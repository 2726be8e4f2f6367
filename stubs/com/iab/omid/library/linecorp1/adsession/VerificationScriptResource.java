// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession;

import com.iab.omid.library.linecorp1.Omid;

import java.net.URL;

public final class VerificationScriptResource {
    /**
     * No argument checks here; the SDK rejects a null URL or empty vendor key.
     */
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String parameters) {
        Omid.calls.add("VerificationScriptResource.createVerificationScriptResourceWithParameters " + resourceUrl);
        return new VerificationScriptResource();
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        Omid.calls.add("VerificationScriptResource.createVerificationScriptResourceWithoutParameters " + resourceUrl);
        return new VerificationScriptResource();
    }
}
