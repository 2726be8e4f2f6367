// Stand-in for the Moat SDK (com.moat.analytics.mobile.fiv), test classpath only: the members MoatInitializer reflects on; calls are recorded in MoatAnalytics.calls.
package com.moat.analytics.mobile.fiv;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MoatAnalytics {
    // what the stand-in was asked, e.g. "start", "trackVideoAd 30000", "stopTracking"
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    // the options of the last start
    public static volatile MoatOptions startedOptions;
    private static final MoatAnalytics instance = new MoatAnalytics();

    public static void reset() {
        calls.clear();
        startedOptions = null;
    }

    public static MoatAnalytics getInstance() {
        return instance;
    }

    /**
     * Ignores the Application and only records the call; reset is not in the SDK.
     */
    public void start(MoatOptions options, Application application) {
        calls.add("start");
        startedOptions = options;
    }
}
