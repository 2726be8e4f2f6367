/*
 * One OM verification entry: the URL of a JavaScript resource, an optional vendor key and
 * verification parameter, and the tracking events that belong to it. OMAdConfig keeps a list of
 * these.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class OMAdVerification {
    public OMAdVerification(
            @NonNull String javaScriptResourceURL,
            @Nullable String vendorKey,
            @Nullable String verificationParam,
            @NonNull List<OMTracking> events) {
        this.javaScriptResourceUrl = javaScriptResourceURL;
        this.vendorKey = vendorKey;
        this.verificationParam = verificationParam;
        this.events = events;
    }

    @NonNull public final String javaScriptResourceUrl;

    @Nullable public final String vendorKey;

    @Nullable public final String verificationParam;

    @NonNull public final List<OMTracking> events;

    @NonNull
    @Override
    public String toString() {
        // The log labels differ from the field names (javaScriptResourceURL, venderKey). A null
        // optional field prints as the text null through string concatenation.
        return "OMAdVerification{"
                + "javaScriptResourceURL='"
                + javaScriptResourceUrl
                + '\''
                + ", venderKey="
                + vendorKey
                + ", verificationParam="
                + verificationParam
                + ", events="
                + events
                + '}';
    }
}
