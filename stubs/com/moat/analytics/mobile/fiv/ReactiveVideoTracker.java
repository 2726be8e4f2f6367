// Stand-in for the Moat SDK (com.moat.analytics.mobile.fiv), test classpath only: the members MoatInitializer reflects on; calls are recorded in MoatAnalytics.calls.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {
    /**
     * Always true here; the SDK returns false when tracking does not start.
     */
    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        MoatAnalytics.calls.add("trackVideoAd " + duration);
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        MoatAnalytics.calls.add("dispatchEvent " + event.eventType + " " + event.adPlayhead + " " + event.adVolume);
    }

    public void setPlayerVolume(Double volume) {
        MoatAnalytics.calls.add("setPlayerVolume " + volume);
    }

    public void stopTracking() {
        MoatAnalytics.calls.add("stopTracking");
    }
}
