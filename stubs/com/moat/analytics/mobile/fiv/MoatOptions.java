// Stand-in for the Moat SDK (com.moat.analytics.mobile.fiv), test classpath only: the members MoatInitializer reflects on; calls are recorded in MoatAnalytics.calls.
package com.moat.analytics.mobile.fiv;

public class MoatOptions {
    public boolean disableLocationServices;
    public boolean autoTrackGMAInterstitials;
    public boolean disableAdIdCollection;
    public boolean loggingEnabled;
}
