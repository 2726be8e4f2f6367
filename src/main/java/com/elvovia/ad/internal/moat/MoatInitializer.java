/*
 * Bridges to the optional Moat analytics SDK only through reflection, so the app runs whether or
 * not those classes are present. initialize checks for an Application context, the API level and
 * the MoatAnalytics class, then starts Moat only when the media config enables it, recording the
 * outcome in the shared static status. The nested wrappers look up SDK classes by name and turn
 * any reflection failure into MoatException. Callers build a TrackerFactory, a VideoTrackerPlugin
 * for a video file, then a VideoTracker through createCustomTracker, and send AdEvents to it;
 * runSafely posts such work to the main thread and routes errors to onError.
 */
package com.elvovia.ad.internal.moat;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.lang.reflect.Method;
import java.util.Map;

public class MoatInitializer {

    public static final String TAG = MoatInitializer.class.getName();

    /**
     * Defines the initialization state of Moat.
     */
    public static MoatStatus status = MoatStatus.UNSPECIFIED;

    /**
     * Starts Moat if the SDK is available and enabled by the media config.
     *
     * @param context the context
     * @param config the media config
     */
    public static void initialize(@NonNull Context context, @Nullable MediaConfig config) {
        // Every path through this method replaces UNSPECIFIED with one of NO_MOAT_SDK,
        // EXISTS_AND_ENABLED or EXISTS_BUT_DISABLED.
        try {
            // Moat requires an Application Context
            if (!(context instanceof Application)) {
                MoatInitializer.status = MoatStatus.NO_MOAT_SDK;
                return;
            }
            // Check if the device SDK is supported
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                MoatInitializer.status = MoatStatus.NO_MOAT_SDK;
                return;
            }

            // check if Moat SDK is available.
            MoatAnalyticsStarter.getMoatAnalyticsClass();

            // Moat counts as enabled only when config, thirdPartyMediaFeature and moatMediaConfig
            // are all present and the enabled flag is true; a null at any step gives
            // EXISTS_BUT_DISABLED.
            boolean enabled = config != null && config.thirdPartyMediaFeature != null
                    && config.thirdPartyMediaFeature.moatMediaConfig != null
                    && config.thirdPartyMediaFeature.moatMediaConfig.enabled;

            if (enabled) {
                MoatOptionsWrapper options = new MoatOptionsWrapper();
                // Location collection is always switched off here; toMoatOptions copies this flag
                // onto the SDK options object.
                options.disableLocationServices = true;
                // A failure inside start arrives as MoatException and is caught below, so status
                // ends as NO_MOAT_SDK even though the class was found.
                MoatAnalyticsStarter.getInstance().start(options, (Application)context);
                MoatInitializer.status = MoatStatus.EXISTS_AND_ENABLED;
            } else {
                MoatInitializer.status = MoatStatus.EXISTS_BUT_DISABLED;
            }
        } catch (MoatException e) {
            MoatInitializer.status = MoatStatus.NO_MOAT_SDK;
        }
    }

    /**
     * Unit of work for runSafely: run may throw, and onError then receives what was thrown, on the
     * main thread.
     */
    public interface ThrowingRunnable {
        void run() throws MoatException;
        void onError(Throwable e);
    }

    /**
     * SDK-independent description of a video event; which of position and volume are set decides
     * which MoatAdEvent constructor toMoatEvent uses.
     */
    public static class AdEvent {
        public static final Double ZERO_VOLUME = 0.0;
        public static final Double FULL_VOLUME = 1.0;
        @NonNull
        public final AdEventType type;
        @Nullable
        public final Integer position;
        @Nullable
        public final Double volume;

        public AdEvent(@NonNull AdEventType type, @Nullable Integer position, @Nullable Double volume) {
            this.type = type;
            this.position = position;
            this.volume = volume;
        }

        /**
         * Looked up by name on each call, so a missing SDK shows up as MoatException here rather
         * than as a class-loading error.
         */
        public static Class<?> getEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        public Object toMoatEvent() throws MoatException {
            try {
                // Picks the widest constructor the set fields allow: position 5 with volume 0.5
                // uses (type, Integer, Double); position 5 without volume uses (type, Integer); a
                // volume without a position is dropped and only the type is passed.
                if (type != null && position != null && volume != null) {
                    return getEventClass().getConstructor(AdEventType.getEventTypeClass(), Integer.class, Double.class)
                            .newInstance(type.toMoatEnum(), position, volume);
                } else if (type != null && position != null) {
                    return getEventClass().getConstructor(AdEventType.getEventTypeClass(), Integer.class)
                            .newInstance(type.toMoatEnum(), position);
                } else if (type != null) {
                    return getEventClass().getConstructor(AdEventType.getEventTypeClass())
                            .newInstance(type.toMoatEnum());
                } else {
                    // won't happen
                    throw new RuntimeException();
                }
            } catch (Throwable e) {
                // Wraps reflection errors and the RuntimeException above alike.
                throw new MoatException(e);
            }
        }
    }

    /**
     * Holds the object returned by the SDK's static MoatFactory.create(); if that lookup or call
     * fails, the error is swallowed and factory stays null.
     */
    public static class TrackerFactory {
        public final Object factory;

        public TrackerFactory() {
            Object f = null;
            try {
                f = getFactoryClass().getMethod("create").invoke(null);
            } catch (Throwable ignored) {
            }
            factory = f;
        }

        public static Class<?> getFactoryClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        /**
         * Wraps the SDK tracker built by the factory's createCustomTracker in a VideoTracker; a
         * null factory or a plugin whose tracker could not be built ends in MoatException instead
         * of a tracker.
         */
        public VideoTracker createCustomTracker(VideoTrackerPlugin plugin) throws MoatException {
            Class<?> moatPluginClass;
            try {
                moatPluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (Throwable e) {
                throw new MoatException(e);
            }
            try {
                Method m = factory.getClass().getMethod("createCustomTracker", moatPluginClass);
                Object pluginObject = plugin.tracker;
                if (pluginObject == null) {
                    throw new MoatException(null);
                }
                Object tracker = m.invoke(factory, pluginObject);
                return new VideoTracker(tracker);
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }
    }

    public static class VideoTrackerPlugin {
        @NonNull
        public final Object tracker;

        /**
         * Builds a ReactiveVideoTrackerPlugin for the given video file name; any failure is
         * swallowed and tracker stays null, which createCustomTracker later turns into
         * MoatException.
         */
        public VideoTrackerPlugin(String videoFileName) {
            Object t = null;
            try {
                final Class<?>[] paramsTypes = { String.class };
                final Object[] params = { videoFileName };
                t = getPluginClass().getConstructor(paramsTypes).newInstance(params);
            } catch (Throwable ignored) {}
            tracker = t;
        }

        public static Class<?> getPluginClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }
    }

    /**
     * Thin reflective proxy around an SDK tracker: each method finds the same-named method on the
     * tracker's runtime class on every call and rethrows any failure, the SDK's own exceptions
     * included, as MoatException.
     */
    public static class VideoTracker {
        @NonNull
        public final Object tracker;

        public VideoTracker(Object tracker) {
            this.tracker = tracker;
        }

        /**
         * The result is cast to Boolean, so a null or non-Boolean return also ends in
         * MoatException.
         */
        public boolean trackVideoAd(Map<String, String> metadata, Integer adDuration, View adContainer) throws MoatException {
            try {
                return (Boolean) tracker.getClass()
                        .getMethod("trackVideoAd", Map.class, Integer.class, View.class)
                        .invoke(this.tracker, metadata, adDuration, adContainer);
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        /**
         * The parameter type is the SDK's MoatAdEvent class found by name, and evt is converted
         * with toMoatEvent just before the call.
         */
        public void dispatchEvent(AdEvent evt) throws MoatException {
            try {
                tracker.getClass()
                        .getMethod("dispatchEvent", AdEvent.getEventClass())
                        .invoke(this.tracker, evt.toMoatEvent());
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        public void setPlayerVolume(Double volume) throws MoatException {
            try {
                tracker.getClass()
                        .getMethod("setPlayerVolume", Double.class)
                        .invoke(this.tracker, volume);
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        public void stopTracking() throws MoatException {
            try {
                tracker.getClass()
                        .getMethod("stopTracking")
                        .invoke(this.tracker);
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }
    }

    public static class MoatOptionsWrapper {
        public boolean disableLocationServices = false;

        /**
         * Only disableLocationServices comes from the wrapper; a fresh SDK MoatOptions is made
         * through its no-arg constructor and its public fields are set by name.
         */
        public Object toMoatOptions() throws MoatException {
            try {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
                } catch (Throwable e) {
                    throw new MoatException(e);
                }
                Object o = clazz.getConstructor().newInstance();

                // Manually set the disableLocation option. All other options are set to a fixed value.
                o.getClass().getField("disableLocationServices").setBoolean(o, this.disableLocationServices);
                // These three fields are forced to false whatever the wrapper holds.
                o.getClass().getField("autoTrackGMAInterstitials").setBoolean(o, false);
                o.getClass().getField("disableAdIdCollection").setBoolean(o, false);
                o.getClass().getField("loggingEnabled").setBoolean(o, false);

                return o;
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }
    }

    /**
     * Lazily created singleton guarded by lock, so concurrent getInstance calls share one starter.
     */
    public static class MoatAnalyticsStarter {
        public static final Object lock = new Object();
        public static MoatAnalyticsStarter instance;

        public static MoatAnalyticsStarter getInstance() {
            synchronized (MoatAnalyticsStarter.lock) {
                if (MoatAnalyticsStarter.instance == null) {
                    MoatAnalyticsStarter.instance = new MoatAnalyticsStarter();
                }
                return MoatAnalyticsStarter.instance;
            }
        }

        /**
         * Also called by initialize purely as a check that the SDK is present.
         */
        private static Class<?> getMoatAnalyticsClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        /**
         * Fetches the SDK's MoatAnalytics singleton, converts the options and calls its
         * start(options, application); any failure on the way becomes MoatException and leaves
         * status unchanged here.
         */
        public void start(MoatOptionsWrapper options, Application application) throws MoatException {
            try {
                Object analytics;
                try {
                    analytics = getMoatAnalyticsClass().getMethod("getInstance").invoke(null);
                } catch (Throwable e) {
                    throw new MoatException(e);
                }
                Object moatOptions = options.toMoatOptions();
                Class<?> moatOptionsClass;
                try {
                    moatOptionsClass = Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
                } catch (Throwable e) {
                    throw new MoatException(e);
                }
                analytics.getClass()
                        .getMethod("start", moatOptionsClass, Application.class)
                        .invoke(analytics, moatOptions, application);
            } catch (Throwable e) {
                throw new MoatException(e);
            }

            // Reached only after the SDK's start returned; initialize then sets the same status
            // again.
            MoatInitializer.status = MoatStatus.EXISTS_AND_ENABLED;
        }
    }

    /**
     * Mirrors the SDK's MoatAdEventType; toMoatEnum maps by constant name, so each name here must
     * exist there or conversion throws MoatException.
     */
    public enum AdEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * The raw Class<Enum> type lets Enum.valueOf accept the class found at runtime.
         */
        public static Class<Enum> getEventTypeClass() throws MoatException {
            try {
                return (Class<Enum>)Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }

        public Object toMoatEnum() throws MoatException {
            try {
                // each constant maps to the Moat event type of the same name
                return Enum.valueOf(getEventTypeClass(), name());
            } catch (Throwable e) {
                throw new MoatException(e);
            }
        }
    }

    /**
     * Returns at once; the action runs later on the main thread, so its effects and any onError
     * call happen after the caller has moved on.
     */
    public static void runSafely(String safeMoatActionName, ThrowingRunnable runnable) {
        // Runs the Moat action on the main thread and passes any error to the runnable instead of rethrowing it,
        // so that Moat-related issues do not affect the ongoing SDK actions.

        final String tag = "safeMoatAction: " + safeMoatActionName;
        // Posting to the main looper works from any calling thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // running on the main thread with catching Throwable
                try {
                    runnable.run();
                } catch (MoatException e) {
                    runnable.onError(e);
                } catch (Throwable e) {
                    runnable.onError(e);
                }
            }
        });
    }

}
