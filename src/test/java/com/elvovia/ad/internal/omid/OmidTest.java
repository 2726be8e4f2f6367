/*
 * Checks OmidManager and OmidApi against the OMID library classes, which record their calls in
 * Omid.calls, with a StandInServer serving both the JS library and a verification URL. A media
 * config with an OMSDK feature makes the manager queue a download of the JS library on the
 * AdLoader's TaskQueue, which stores it in Storage. Only an enabled feature activates the SDK. The
 * first test then builds a session from the partner and the stored JS through
 * OmidApi.invokeOmidMethod, which returns either a value or an error, and fires an impression.
 * Other tests check that activation fails into a lasting ERROR state, that stored or repeated JS
 * URLs are not downloaded again, and that lookup and call failures map to AdErrorTypes.
 */
package com.elvovia.ad.internal.omid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.AdLoader;
import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.ad.third_party.*;
import com.elvovia.ad.internal.bgtask.OmidJsLibTask;
import com.elvovia.ad.internal.bgtask.PendingTask;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.exception.OmidEnumException;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.idfa.UserIdentity;
import com.elvovia.ad.internal.media_config.*;
import com.elvovia.ad.internal.storage.*;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.server.StandInServer;
import com.iab.omid.library.linecorp1.Omid;
import com.iab.omid.library.linecorp1.adsession.Partner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OmidTest {
    private static final String JS_PATH = "/omid/omsdk-v1.js";
    private final AdLogger logger = new AdLogger("OmidTest");
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Storage storage;
    private String jsUrl;

    @Before
    public void setUp() throws Exception {
        // Omid keeps its recorded calls and failActivation flag in static state, so each test
        // starts from a cleared copy.
        Omid.reset();
        server = new StandInServer();
        server.answer(JS_PATH, 200, "var omid = 1;");
        // The verification tracking URL answers with an empty body. The tests only look at the
        // requests it receives.
        server.answer("/verify", 200, "");
        jsUrl = server.baseUrl() + JS_PATH;
        // Storage lives in a folder under the cache directory and is shared by every manager in a
        // test, which the last check of the second test relies on.
        storage = new Storage(new FileStorage(new File(context.getCacheDir(), "omid-test"), logger), logger);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void activatesDownloadsJsLibReportsFailureAndFiresImpression() throws Exception {
        // One worker, so the queued JS download really runs, on a background thread.
        final AdLoader loader = loader(1);
        final OmidManager manager = new OmidManager(context, storage, loader, logger);
        assertEquals(OmidState.INACTIVE, manager.state);

        manager.onMediaConfig(omsdk(true));
        // Activation runs on the main looper and takes effect only once it idles.
        idle();
        assertEquals(OmidState.ACTIVE, manager.state);
        assertEquals("ExamplePartner1", ((Partner) manager.omidSdk).name);
        // The download finishes off the main thread, so the test polls Storage until the URL is
        // stored.
        await(() -> storage.get(jsUrl) != null);

        final OMAdConfig omAdConfig = omAdConfig();
        manager.reportVerificationFailure(OmidManager.VerificationFailureReason.VERIFICATION_NOT_SUPPORTED,
                omAdConfig, new AdError(AdErrorType.OMID_JS_LIB_DOWNLOAD_FAILED, "verification"));
        await(() -> !server.requestsTo("/verify").isEmpty());
        // VERIFICATION_NOT_SUPPORTED fills the [REASON] placeholder with 2, and more query
        // parameters follow it.
        assertTrue(server.requestsTo("/verify").get(0).query.startsWith("reason=2&"));
        // The error is logged as its type, its code in parentheses and its message.
        assertTrue(logged("OMID_JS_LIB_DOWNLOAD_FAILED(5001): verification"));

        // a session on the partner and the stored JS lib
        final Object sessionContext = OmidApi.invokeOmidMethod(OmidApi.createNativeAdSessionContextMethod,
                OmidApi.adSessionContextClass, null, manager.omidSdk, storage.get(jsUrl), new ArrayList<>(), null, null).value;
        final Object configuration = OmidApi.createAdSessionConfiguration(OmidApi.videoCreativeType,
                OmidApi.viewableImpressionType, OmidApi.nativeOwner, OmidApi.nativeOwner, false).value;
        final Object session = OmidApi.invokeOmidMethod(OmidApi.createAdSessionMethod, OmidApi.adSessionClass, null,
                configuration, sessionContext).value;
        final Object adEvents = OmidApi.invokeOmidMethod(OmidApi.createAdEventsMethod, OmidApi.adEventsClass, null, session).value;
        // The manager serves as the session's listener, and firing the impression reaches
        // AdEvents.impressionOccurred.
        new OmidAdSession(session, adEvents, null, omAdConfig, logger, manager).fireImpression();
        assertTrue(Omid.calls.contains("AdSessionContext.createNativeAdSessionContext ExamplePartner1 var omid = 1;"));
        assertTrue(Omid.calls.contains("AdEvents.impressionOccurred"));
    }

    @Test
    public void downloadsOnlyNewUnstoredJsLibsAndActivatesOnlyWhenInactive() throws Exception {
        // no workers: what onMediaConfig enqueues stays in the queue
        final AdLoader loader = loader(0);
        final List<PendingTask> tasks = loader.backgroundTaskQueue.tasks;
        final OmidManager manager = new OmidManager(context, storage, loader, logger);
        manager.onMediaConfig(mediaConfig(null));
        manager.onMediaConfig(mediaConfig(new ThirdPartyMediaFeature(new MoatMediaConfig(true), null)));
        idle();
        // A config without a feature and a Moat-only config both leave the manager unconfigured,
        // with nothing queued.
        assertNull(manager.config);
        assertTrue(tasks.isEmpty());

        manager.onMediaConfig(omsdk(false));
        idle();
        // A disabled OMSDK feature still queues its JS download but does not activate the SDK.
        assertEquals(1, tasks.size());
        assertEquals(jsUrl, ((OmidJsLibTask) tasks.get(0).task).url);
        assertEquals(OmidState.INACTIVE, manager.state);
        assertTrue(Omid.calls.isEmpty());

        // same URL: no new download; the activation throws
        Omid.failActivation = true;
        // failActivation makes activate throw. The same URL as before queues no second download.
        manager.onMediaConfig(omsdk(true));
        idle();
        assertEquals(1, tasks.size());
        assertEquals(OmidState.ERROR, manager.state);
        assertEquals(Collections.singletonList("activate"), Omid.calls);
        assertTrue(logged("OMID_METHOD_INVOCATION_EXCEPTION"));
        // ERROR stays: no second activation
        Omid.failActivation = false;
        // ERROR is final: an enabled config no longer triggers activation, so activate is called
        // only once.
        manager.onMediaConfig(omsdk(true));
        idle();
        assertEquals(OmidState.ERROR, manager.state);
        assertEquals(1, Omid.calls.size());

        // a JS lib already in Storage is not downloaded again, even by a fresh manager
        assertTrue(tasks.get(0).task.execute());
        new OmidManager(context, storage, loader, logger).onMediaConfig(omsdk(false));
        idle();
        assertEquals(1, tasks.size());
    }

    @Test
    public void enumAndInvocationFailures() throws Exception {
        try {
            // An unknown name throws OmidEnumException with OMID_ENUM_UNKNOWN_VALUE instead of
            // returning a value.
            OmidApi.getEnumValue(OmidApi.ownerClass, "nobody");
            fail();
        } catch (OmidEnumException e) {
            assertEquals(AdErrorType.OMID_ENUM_UNKNOWN_VALUE, e.type);
        }
        // Invocation failures come back in the result's error field: a null method gives
        // OMID_METHOD_NOT_FOUND.
        assertEquals(AdErrorType.OMID_METHOD_NOT_FOUND,
                OmidApi.invokeOmidMethod(null, void.class, null).error.type);
        // Calling a real method on a plain Object gives OMID_METHOD_INVOCATION_EXCEPTION.
        assertEquals(AdErrorType.OMID_METHOD_INVOCATION_EXCEPTION,
                OmidApi.invokeOmidMethod(OmidApi.impressionOccurredMethod, void.class, new Object()).error.type);

        // fireImpression reports a failure
        new OmidAdSession(new Object(), new Object(), null, omAdConfig(), logger, new OmidAdSession.OmidListener() {
        }).fireImpression();
        assertTrue(logged("OMID_METHOD_INVOCATION_EXCEPTION"));
    }

    private AdLoader loader(int workers) {
        // The UrlBuilder points at the server's base URL, so requests built through the loader
        // reach StandInServer.
        return new AdLoader(new TaskQueue(workers, new Clock(), logger), new HttpClient(5000), storage, logger,
                new UrlBuilder(new UserIdentity(context, "user-1"), new UrlBuilder.AudioState(context), server.baseUrl()));
    }

    private MediaConfig omsdk(boolean enabled) {
        // Only the OMSDK part is set, with its enabled flag and the served JS URL.
        return mediaConfig(new ThirdPartyMediaFeature(null, new OmsdkFeature(enabled, jsUrl)));
    }

    private static MediaConfig mediaConfig(ThirdPartyMediaFeature feature) {
        // Every other argument is fixed, with the same values as the Moat test's config.
        return new MediaConfig("{}", Collections.emptyList(), false, null, feature, true, 1, 0L, false);
    }

    private OMAdConfig omAdConfig() {
        final OMTracking tracking = new OMTracking(VerificationStatus.verificationNotExecuted,
                server.baseUrl() + "/verify?reason=[REASON]");
        return new OMAdConfig(Collections.singletonList(new OMAdVerification(server.baseUrl() + "/verifier.js",
                "vendor", null, Collections.singletonList(tracking))), ImpressionType.VIEWABLE, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        // Searches Robolectric's log under the tag "OmidTest", which is the name given to this
        // test's AdLogger.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OmidTest")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition every 10 ms and fails with "timed out" once 10 seconds have passed.
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(10);
        }
    }
}
