/*
 * Integration tests for AdSelector on a slot with the check enabled. A local HTTP server answers
 * the /chk request with scripted JSON and serves resource files, and each test asserts what
 * reaches the result callback. setUp wires a real AdLoader, FileStorage-backed aux and movie
 * caches and a WeightedAdSelector around an environment holding two stored ads, one of them
 * blocked for slot def. The select helper issues a request, then pumps the main looper until the
 * callback has fired, so background loads and main-thread delivery both get to run. assertError
 * wraps select for answers that must fail.
 */
package com.elvovia.ad.internal.adselector;

import static com.elvovia.ad.internal.AdErrorType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.*;
import com.elvovia.ad.internal.ad.*;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.context.*;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.auxcache.*;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.idfa.UserIdentity;
import com.elvovia.ad.internal.media_config.*;
import com.elvovia.ad.internal.storage.*;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.server.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class AdCheckSelectionTest {
    /**
     * Expiry for ads that must stay valid; the ad helper's expiry of 1 gives the ones the selector
     * rejects as expired.
     */
    private static final long FAR = 4102444800000L;
    private static final List<FiveAdFormat> FORMATS = Collections.singletonList(FiveAdFormat.CUSTOM_LAYOUT);
    /**
     * Copy-on-write, so the callback can append while the test thread polls the size without
     * locking.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private FileStorage files;
    private PendingErrorHolder pending;
    private AdSelector selector;
    private Ad cached;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        Context c = RuntimeEnvironment.getApplication();
        AdLogger logger = new AdLogger("test");
        HttpClient http = new HttpClient(5000);
        files = new FileStorage(c.getCacheDir(), logger);
        UrlBuilder urls = new UrlBuilder(new UserIdentity(c, "u1"), new UrlBuilder.AudioState(c), server.baseUrl());
        AdLoader loader = new AdLoader(new TaskQueue(1, new Clock(), logger), http, new Storage(files, logger), logger, urls);
        AdBuilder b = new AdBuilder();
        // The builder is reused: cached is built first, then the cc id changes and a block for def
        // is added, so blocked differs only in those two fields.
        b.expiryMs = FAR;
        b.ccId = new CreativeCampaignId(1, 2, 3);
        b.formatMappings.add(new FormatMapping("CUSTOM_LAYOUT", 1));
        // Gives the stored ads a config for CUSTOM_LAYOUT, the one format the validator and both
        // slots list.
        b.formatConfigs.add(new FormatConfig(1, null, null, null, null));
        b.mainResource = Resource.fromUrl(server.baseUrl() + "/res/cached.png");
        cached = b.build();
        b.ccId = new CreativeCampaignId(5, 2, 3);
        b.blockedSlotIds = Collections.singletonList("def");
        Ad blocked = b.build();
        // Slot def has the fourth argument true and queries /chk; slot plain has it false and, as
        // errorPaths shows, never reaches the server.
        MediaConfig media = new MediaConfig("{}", Arrays.asList(new SlotConfig("def", FORMATS, true, true, 0),
                new SlotConfig("plain", FORMATS, true, false, 0)), true, null, null, false, 1, 0, false);
        AdValidator validator = new AdValidator(new AdValidator.Config(FORMATS));
        // The limit of 1 per cc id is what turns the third cached answer in cachedAndListedAnswers
        // into an exceed error, because the ads returned earlier are still held.
        AdRegistry registry = new AdRegistry(1);
        pending = new PendingErrorHolder();
        // cached gets weight 1 and blocked weight 0.
        selector = new AdSelector(new AdEnvironment(new Clock(), media,
                Arrays.asList(new AdEntry(cached, 1, CompletionState.COMPLETE, 0), new AdEntry(blocked, 0, CompletionState.COMPLETE, 0))),
                validator, registry, loader,
                new WeightedAdSelector(validator, registry, new Random(1), pending),
                new AuxCache(files, http, pending), new MovieCache(files, http, pending));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void freshAdIsShownAndItsResourcesStored() throws Exception {
        server.answer("/res/main.png", 200, "PNG");
        server.answer("/res/movie.mp4", 200, "MP4");
        // answer turns the single quotes into double quotes before the server returns the body.
        answer("{'type':'AD','ad':" + ad("fresh", 9, FAR, "/res/movie.mp4") + "}");

        // Because def runs the check, the ad comes from the server answer and the options record
        // checkEnabled.
        ShowableAd shown = (ShowableAd) select("def");
        assertEquals("fresh", shown.ad.adId);
        assertTrue(shown.options.checkEnabled);
        String query = server.requestsTo("/chk").get(0).query;
        // The check query carries the slot, the format and the cached ad's cc id 1-2-3 joined with
        // dashes.
        assertTrue(query, query.contains("s=def") && query.contains("f=CUSTOM_LAYOUT") && query.contains("cc=1-2-3"));
        // Stored files are named by an aux- or mov- prefix plus the normalized URL; writing
        // happens in the background, hence the wait.
        String main = "aux-" + StringNormalizer.normalize(server.baseUrl() + "/res/main.png");
        String movie = "mov-" + StringNormalizer.normalize(server.baseUrl() + "/res/movie.mp4");
        waitFor(() -> files.exists(main).value && files.exists(movie).value);
        assertEquals("PNG", new String(files.load(main).value.bytes, "UTF-8"));
        // already stored: not fetched again
        new AuxCacheWriteTask(selector.auxCache, shown).run();
        // Running the write task a second time left main.png requested only once.
        assertEquals(1, server.requestsTo("/res/main.png").size());
        assertNull(pending.error);
    }

    @Test
    public void cachedAndListedAnswers() throws Exception {
        // the cached ad blocked for the slot is passed over like the missing and the expired one
        answer("{'type':'LAST','show':[{'type':'CACHED_AD','cc_id':" + cc(7) + "},{'type':'FRESH_AD','ad':"
                + ad("old", 8, 1, "/res/movie.mp4") + "},{'type':'CACHED_AD','cc_id':" + cc(5) + "},{'type':'CACHED_AD','cc_id':"
                + cc(1) + "}]}");
        // cc 7 is unknown, old is expired and cc 5 is blocked for def, so the first usable entry,
        // cc 1, is returned.
        assertEquals(cached, ((ShowableAd) select("def")).ad);
        // The server can also name a single cached ad directly.
        answer("{'type':'SELECTED_CACHED_AD','cc_id':" + cc(1) + "}");
        assertEquals(cached, ((ShowableAd) select("def")).ad);
        // the shown ads above hold the cached ad (one live load per ad)
        answer("{'type':'LAST','show':[{'type':'CACHED_AD','cc_id':" + cc(1) + "}]}");
        assertError(AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD);
        // An id that is not stored gives not-found, and an empty list has its own error.
        answer("{'type':'LAST','show':[{'type':'CACHED_AD','cc_id':" + cc(7) + "}]}");
        assertError(AD_CHECK_ERROR_LAST_CACHED_WIN_AD_NOT_FOUND);
        answer("{'type':'LAST','show':[]}");
        assertError(AD_CHECK_ERROR_WIN_AD_LIST_EMPTY);
        // Answers that refuse to show an ad map to their own error types.
        answer("{'type':'AD_CHECK_ERROR'}");
        assertError(AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD);
        answer("{'type':'SUPPRESSED'}");
        assertError(AD_CHECK_ERROR_SUPPRESSED);
    }

    @Test
    public void errorPaths() throws Exception {
        // As the only answer, an expired fresh ad is an error instead of being skipped.
        answer("{'type':'AD','ad':" + ad("old", 8, 1, "/res/movie.mp4") + "}");
        assertError(AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED);
        answer("{'type':'SELECTED_CACHED_AD','cc_id':" + cc(7) + "}");
        assertError(AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND);
        // A body that is not JSON is an invalid response; a 500 status is a failed request.
        answer("not json");
        assertError(AD_CHECK_ERROR_INVALID_RESPONSE);
        server.answer("/chk", 500, "");
        assertError(AD_CHECK_ERROR_REQUEST_FAILED);
        // a resource that cannot be fetched leaves its error for the weighted selector
        server.answer("/res/main.png", 200, "PNG");
        // missing.mp4 has no scripted answer, yet the ad is still delivered; the movie download
        // fails afterwards and leaves its error in the pending holder.
        answer("{'type':'AD','ad':" + ad("fresh", 9, FAR, "/res/missing.mp4") + "}");
        assertEquals("fresh", ((ShowableAd) select("def")).ad.adId);
        waitFor(() -> pending.error != null && pending.error.type == MOVIE_CACHE_DOWNLOAD_FAILED);
        // a slot that is not default goes through the weighted selector, without the server
        int asked = server.requestsTo("/chk").size();
        // With the check off, the weighted selector picks among stored ads; blocked has weight 0,
        // which leaves cached.
        assertEquals(cached, ((ShowableAd) select("plain")).ad);
        assertEquals(asked, server.requestsTo("/chk").size());
        // A slot id absent from the media config fails without a request.
        assertError(AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND, "nope");
        // With the server closed, the request fails at the IO level, and that error is kept as the
        // cause of the request-failed error.
        server.close();
        assertEquals(HTTP_CLIENT_IO_EXCEPTION, assertError(AD_CHECK_ERROR_REQUEST_FAILED).cause.type);
    }

    private void answer(String json) {
        server.answer("/chk", 200, json.replace('\'', '"'));
    }

    private String ad(String id, int a, long expiry, String video) {
        return "{'ad_id':'" + id + "','content_key':'k','created_at':1,'expiry':" + expiry + ",'cc_id':" + cc(a)
                + ",'formats':{'CUSTOM_LAYOUT':1},'main':'" + server.baseUrl() + "/res/main.png','video':'"
                + server.baseUrl() + video + "','player_type':'PARTIAL_CACHE_PLAYER','player_config':{}}";
    }

    private static String cc(int a) {
        return "{'a':" + a + ",'av':2,'cr':3}";
    }

    private AdError assertError(AdErrorType type, String... slot) throws Exception {
        // Slot def unless a slot is given.
        AdError error = (AdError) select(slot.length > 0 ? slot[0] : "def");
        assertEquals(type, error.type);
        return error;
    }

    // what the callback got, on the main looper (else a marker that fails the cast)
    private Object select(String slot) throws Exception {
        // Index of the next result, so the wait and the read below see only what this call adds.
        int n = results.size();
        selector.select(true, new AdRequestInfo(slot, FiveAdFormat.CUSTOM_LAYOUT), new AdResultCallback() {
            public void onSuccess(ShowableAd showableAd) {
                got(showableAd);
            }

            public void onFailure(AdError error) {
                got(error);
            }
        });
        waitFor(() -> results.size() > n);
        return results.get(n);
    }

    private void got(Object result) {
        // A result delivered off the main looper is replaced by a string, which makes the casts in
        // the tests fail.
        results.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks posted to the main looper only run when the test idles it, so each pass of
            // the wait drains it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
