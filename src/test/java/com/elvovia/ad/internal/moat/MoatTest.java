/*
 * Checks how MoatInitializer turns a media config and a context into a MoatStatus, and that an
 * enabled config starts the Moat SDK with fixed options. It also checks that the tracker wrappers
 * forward each call to the SDK, whose MoatAnalytics class records every call in order in a static
 * calls list. The last test checks that runSafely does not deliver errors at once: it posts them
 * to the main looper, and they reach the runnable's onError only when that looper runs. The SDK
 * state and MoatInitializer.status are both static, so setUp clears them before every test.
 */
package com.elvovia.ad.internal.moat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MoatMediaConfig;
import com.elvovia.ad.internal.media_config.ThirdPartyMediaFeature;
import com.elvovia.ad.internal.moat.MoatInitializer.AdEvent;
import com.elvovia.ad.internal.moat.MoatInitializer.AdEventType;
import com.elvovia.ad.internal.moat.MoatInitializer.ThrowingRunnable;
import com.elvovia.ad.internal.moat.MoatInitializer.TrackerFactory;
import com.elvovia.ad.internal.moat.MoatInitializer.VideoTracker;
import com.elvovia.ad.internal.moat.MoatInitializer.VideoTrackerPlugin;
import com.moat.analytics.mobile.fiv.MoatAnalytics;
import com.moat.analytics.mobile.fiv.MoatOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoatTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this reset, startedOptions and calls would keep what an earlier test recorded.
        MoatAnalytics.reset();
        // The status is a static field, so a test would otherwise start from the status the
        // previous test left.
        MoatInitializer.status = MoatStatus.UNSPECIFIED;
    }

    @Test
    public void startsMoatAndTracksVideoAd() throws Exception {
        // An Application context and an enabled Moat config are the only case in these tests that
        // reaches EXISTS_AND_ENABLED and starts the SDK.
        MoatInitializer.initialize(application, moat(new MoatMediaConfig(true)));
        assertEquals(MoatStatus.EXISTS_AND_ENABLED, MoatInitializer.status);
        final MoatOptions options = MoatAnalytics.startedOptions;
        assertTrue(options.disableLocationServices);
        // All three flags must be false: the OR fails the assertion if any one of them was set.
        assertFalse(options.autoTrackGMAInterstitials || options.disableAdIdCollection || options.loggingEnabled);

        // The tracker is created only after start, which is why createCustomTracker follows start
        // in the recorded calls.
        final VideoTracker tracker = new TrackerFactory().createCustomTracker(new VideoTrackerPlugin("partner-code"));
        assertTrue(tracker.trackVideoAd(Collections.singletonMap("level1", "ad-1"), 30000, new FrameLayout(application)));
        tracker.dispatchEvent(new AdEvent(AdEventType.AD_EVT_START, 1500, null));
        tracker.setPlayerVolume(0.5);
        tracker.stopTracking();
        // Each entry is the SDK method name plus its arguments as text, so this also checks the
        // duration, the event time and the volume that were passed through.
        assertEquals(Arrays.asList("start", "createCustomTracker", "trackVideoAd 30000",
                "dispatchEvent AD_EVT_START 1500 null", "setPlayerVolume 0.5", "stopTracking"), MoatAnalytics.calls);
    }

    @Test
    public void statusWithoutApplicationOrWithoutEnablingConfig() {
        // A ContextWrapper is not an Application, so even an enabled config gives NO_MOAT_SDK
        // here.
        MoatInitializer.initialize(new ContextWrapper(application), moat(new MoatMediaConfig(true)));
        assertEquals(MoatStatus.NO_MOAT_SDK, MoatInitializer.status);
        // A null config, a config with no Moat feature and a config with Moat turned off all end
        // in EXISTS_BUT_DISABLED.
        MoatInitializer.initialize(application, null);
        assertEquals(MoatStatus.EXISTS_BUT_DISABLED, MoatInitializer.status);
        MoatInitializer.initialize(application, moat(null));
        assertEquals(MoatStatus.EXISTS_BUT_DISABLED, MoatInitializer.status);
        MoatInitializer.initialize(application, moat(new MoatMediaConfig(false)));
        assertEquals(MoatStatus.EXISTS_BUT_DISABLED, MoatInitializer.status);
        // None of the four initializations above reached the SDK.
        assertTrue(MoatAnalytics.calls.isEmpty());
    }

    @Test
    public void eventTypesMapToTheSdkTypesByName() throws Exception {
        for (AdEventType type : AdEventType.values()) {
            // toMoatEnum returns an untyped value, so it is cast to Enum to compare its name with
            // the wrapper's name.
            assertEquals(type.name(), ((Enum<?>) type.toMoatEnum()).name());
        }
    }

    @Test
    public void runSafelyHandsErrorsToOnErrorOnTheMainThread() {
        final List<Throwable> errors = new ArrayList<>();
        // A VideoTracker built over a plain Object cannot find the SDK method, so the failure
        // arrives as a MoatException whose cause is a NoSuchMethodException.
        MoatInitializer.runSafely("stopTracking", new Collecting(errors) {
            @Override
            public void run() throws MoatException {
                // a tracker object without the SDK's methods
                new VideoTracker(new Object()).stopTracking();
            }
        });
        MoatInitializer.runSafely("crash", new Collecting(errors) {
            @Override
            public void run() {
                throw new IllegalStateException("crash");
            }
        });
        // Neither error has been delivered yet, because runSafely only posts them to the main
        // looper.
        assertTrue(errors.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Both errors arrive, in the order their runSafely calls were made.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof MoatException);
        assertTrue(errors.get(0).getCause() instanceof NoSuchMethodException);
        assertEquals("crash", errors.get(1).getMessage());
    }

    /**
     * Gives each test runnable an onError that appends to a shared list, so the test can inspect
     * what was delivered and in what order.
     */
    private abstract static class Collecting implements ThrowingRunnable {
        final List<Throwable> errors;

        Collecting(List<Throwable> errors) {
            this.errors = errors;
        }

        @Override
        public void onError(Throwable e) {
            errors.add(e);
        }
    }

    /**
     * Only the Moat part of the third-party feature varies. The OMSDK part is null and every other
     * argument is fixed.
     */
    private static MediaConfig moat(MoatMediaConfig moatMediaConfig) {
        return new MediaConfig("{}", Collections.emptyList(), false, null,
                new ThirdPartyMediaFeature(moatMediaConfig, null), true, 1, 0L, false);
    }
}
