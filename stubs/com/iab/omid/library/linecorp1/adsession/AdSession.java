// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession;

import android.view.View;

import com.iab.omid.library.linecorp1.Omid;

public final class AdSession {
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        Omid.calls.add("AdSession.createAdSession");
        return new AdSession();
    }

    public void registerAdView(View adView) {
        Omid.calls.add("AdSession.registerAdView");
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        Omid.calls.add("AdSession.addFriendlyObstruction " + purpose);
    }

    public void start() {
        Omid.calls.add("AdSession.start");
    }

    public void finish() {
        Omid.calls.add("AdSession.finish");
    }
}
