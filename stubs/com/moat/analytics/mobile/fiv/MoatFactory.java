// Stand-in for the Moat SDK (com.moat.analytics.mobile.fiv), test classpath only: the members MoatInitializer reflects on; calls are recorded in MoatAnalytics.calls.
package com.moat.analytics.mobile.fiv;

public final class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    /**
     * The plugin is ignored, and a fresh tracker always comes back.
     */
    public ReactiveVideoTracker createCustomTracker(MoatPlugin plugin) {
        MoatAnalytics.calls.add("createCustomTracker");
        return new ReactiveVideoTracker();
    }
}
