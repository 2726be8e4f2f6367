/*
 * Pairs a verification status, used as the event type, with the URL to call for that event.
 * OMAdVerification keeps a list of these as its events.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

public class OMTracking {
    public OMTracking(@NonNull VerificationStatus eventType, @NonNull String trackingUrl) {
        this.eventType = eventType;
        this.trackingUrl = trackingUrl;
    }

    @NonNull public final VerificationStatus eventType;

    @NonNull public final String trackingUrl;

    @NonNull
    @Override
    public String toString() {
        return "OMTracking{"
                + "eventType='"
                + eventType
                + '\''
                + ", trackingURL="
                + trackingUrl
                + '}';
    }
}
