// Stand-in for the Moat SDK (com.moat.analytics.mobile.fiv), test classpath only: the members MoatInitializer reflects on; calls are recorded in MoatAnalytics.calls.
package com.moat.analytics.mobile.fiv;

public interface MoatPlugin {
}
