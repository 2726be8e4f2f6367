// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Omid {
    // what the stand-in was asked, e.g. "activate", "AdEvents.impressionOccurred"
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    // when true, activate throws
    public static volatile boolean failActivation;

    public static void reset() {
        calls.clear();
        failActivation = false;
    }

    public static String getVersion() {
        calls.add("getVersion");
        return "1.3.20-stand-in";
    }

    public static void activate(Context context) {
        calls.add("activate");
        if (failActivation) {
            throw new IllegalStateException("stand-in activation failure");
        }
    }
}
