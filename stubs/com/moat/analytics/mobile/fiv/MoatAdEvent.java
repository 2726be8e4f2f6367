// Stand-in for the Moat SDK (com.moat.analytics.mobile.fiv), test classpath only: the members MoatInitializer reflects on; calls are recorded in MoatAnalytics.calls.
package com.moat.analytics.mobile.fiv;

public class MoatAdEvent {
    public final MoatAdEventType eventType;
    public final Integer adPlayhead;
    public final Double adVolume;

    public MoatAdEvent(MoatAdEventType eventType) {
        this(eventType, null, null);
    }

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this(eventType, adPlayhead, null);
    }

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead, Double adVolume) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
        this.adVolume = adVolume;
    }
}
