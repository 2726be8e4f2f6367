/*
 * Tests for WeightedAdSelector and for the selection context that AdEnvironment builds. The clock
 * is fixed at NOW, so expiry, time ranges and the last entry value are all checked against one
 * instant. Most tests build ads through the ad helper, which makes a valid FULLSCREEN ad and lets
 * a lambda change one field. They then run selectAd through pick or a context helper and inspect
 * the HttpResult. The tests cover which entries are excluded, how weights steer the random choice,
 * how the AdRegistry limit and a pending caching error change the outcome, and the failures raised
 * when no context can be built.
 */
package com.elvovia.ad.internal.adselector;

import static com.elvovia.ad.internal.AdErrorType.*;
import static com.elvovia.ad.internal.CompletionState.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.elvovia.ad.*;
import com.elvovia.ad.internal.*;
import com.elvovia.ad.internal.ad.*;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.context.*;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.idfa.UserIdentity;
import com.elvovia.ad.internal.media_config.*;
import com.elvovia.ad.internal.storage.*;
import com.elvovia.ad.internal.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WeightedSelectionTest {
    private static final long NOW = 1_000_000L;
    private static final FiveAdFormat FS = FiveAdFormat.FULLSCREEN;
    /**
     * A fixed time, so the boundary cases at NOW and NOW + 1 are exact.
     */
    private final Clock clock = new Clock() { public long currentTimeMillis() { return NOW; } };
    private final AdValidator validator = new AdValidator(new AdValidator.Config(Arrays.asList(FS)));
    private final PendingErrorHolder pendingErrors = new PendingErrorHolder();

    @Test
    public void callbackGetsOneOfTheMatchingAds() {
        Context context = RuntimeEnvironment.getApplication();
        AdLogger logger = new AdLogger("ws");
        FileStorage fileStorage = new FileStorage(new File(context.getCacheDir(), "weighted"), logger);
        HttpClient httpClient = new HttpClient(1000);
        AdLoader loader = new AdLoader(new TaskQueue(1, clock, logger), httpClient, new Storage(fileStorage, logger), logger,
                new UrlBuilder(new UserIdentity(context, "u1"), new UrlBuilder.AudioState(context), null));
        // blocked has the largest weight, 9, but is blocked for slot-1, so only adA or adB may
        // come back.
        Ad adA = ad(1, b -> {}), adB = ad(2, b -> {}), blocked = ad(3, b -> b.blockedSlotIds = Arrays.asList("slot-1"));
        List<ShowableAd> shown = new ArrayList<>();
        AdResultCallback callback = new AdResultCallback() {
            public void onSuccess(ShowableAd showableAd) { shown.add(showableAd); }
            public void onFailure(AdError error) { fail(error.describe()); }
        };

        // the README's example
        PendingErrorHolder pendingErrors = new PendingErrorHolder();
        MediaConfig mediaConfig = new MediaConfig("{}", Arrays.asList(new SlotConfig("slot-1", Arrays.asList(FiveAdFormat.FULLSCREEN), true, false, 0.0)), true, null, null, false, 1, 0L, false);
        AdEnvironment environment = new AdEnvironment(new Clock(), mediaConfig, Arrays.asList(new AdEntry(adA, 1.0, CompletionState.COMPLETE, 0L), new AdEntry(adB, 2.0, CompletionState.COMPLETE, 0L), new AdEntry(blocked, 9.0, CompletionState.COMPLETE, 0L)));
        AdValidator validator = new AdValidator(new AdValidator.Config(Arrays.asList(FiveAdFormat.FULLSCREEN)));
        AdRegistry registry = new AdRegistry(1);
        AuxCache auxCache = new AuxCache(fileStorage, httpClient, pendingErrors);
        MovieCache movCache = new MovieCache(fileStorage, httpClient, pendingErrors);
        AdSelector selector = new AdSelector(environment, validator, registry, loader, new WeightedAdSelector(validator, registry, new Random(7), pendingErrors), auxCache, movCache);
        selector.select(false, new AdRequestInfo("slot-1", FiveAdFormat.FULLSCREEN), callback);

        // With the check off, the callback has already fired when select returns, since shown is
        // read without any wait.
        assertEquals(1, shown.size());
        ShowableAd showable = shown.get(0);
        assertTrue(showable.ad == adA || showable.ad == adB);
        // The options echo the request's slot and format, and checkEnabled follows the first
        // argument of select.
        assertEquals("slot-1 FULLSCREEN false", showable.options.slotId + " " + showable.options.adFormat + " " + showable.options.checkEnabled);
    }

    @Test
    public void matchingRulesAndSuppression() {
        // past ends at NOW, current starts at NOW and ends at NOW + 1.
        TimeRange past = range(0, NOW), current = range(NOW, NOW + 1);
        // Each entry fails for one reason: expiry one ms before NOW, only the past range, blocked
        // for s, allowed only for other, no format mappings, NEVER completion, a last value of NOW
        // + 1, and weight zero.
        List<AdEntry> excluded = Arrays.asList(
                entry(ad(1, b -> b.expiryMs = NOW - 1)),
                entry(ad(2, b -> b.timeRanges = Arrays.asList(past))),
                entry(ad(3, b -> b.blockedSlotIds = Arrays.asList("s"))),
                entry(ad(4, b -> b.allowedSlotIds = Arrays.asList("other"))),
                entry(ad(5, b -> b.formatMappings = new ArrayList<>())),
                new AdEntry(ad(6, b -> {}), 1.0, NEVER, 0),
                new AdEntry(ad(7, b -> {}), 1.0, COMPLETE, NOW + 1),
                new AdEntry(ad(8, b -> {}), 0.0, COMPLETE, 0));
        for (AdEntry e : excluded) assertError(NO_CACHED_AD, pick(0.0, FS, e));
        // the boundaries that still match
        Ad edge = ad(9, b -> { b.expiryMs = NOW; b.timeRanges = Arrays.asList(past, current); b.allowedSlotIds = Arrays.asList("s"); });
        assertTrue(pick(0.0, FS, new AdEntry(edge, 1.0, ENOUGH, NOW)).isSuccess);
        // a format the app does not enable
        assertError(NO_CACHED_AD, pick(0.0, FiveAdFormat.CUSTOM_LAYOUT, entry(edge)));
        // A slot weight of 1.0 gives SUPPRESSED for the same ad that 0.0 let through.
        assertError(SUPPRESSED, pick(1.0, FS, entry(edge)));
    }

    @Test
    public void weightedChoiceRegistryLimitAndPendingError() {
        Ad a = ad(1, b -> {}), b = ad(2, x -> {});
        WeightedAdSelector unlimited = selector(new AdRegistry(Integer.MAX_VALUE));
        // a has weight 1 and b weight 3, so b should win about three picks in four.
        AdSelectionContext weighted = context(0.0, FS, new AdEntry(a, 1.0, COMPLETE, 0), new AdEntry(b, 3.0, COMPLETE, 0));
        int bWins = 0;
        for (int i = 0; i < 400; i++) bWins += unlimited.selectAd(weighted).value.ad == b ? 1 : 0;
        // Over 400 picks that is about 300 wins for b; the bounds 260 to 340 leave room for
        // chance, and the seeded Random keeps the run repeatable.
        assertTrue("b won " + bWins, bWins > 260 && bWins < 340);

        AdRegistry registry = new AdRegistry(1);
        LoadedAd heldA = registry.acquire(a);
        // With limit 1 and a held, acquiring a different ad object with the same cc id is refused.
        assertNull(registry.acquire(ad(1, x -> {}))); // the limit counts per cc id
        WeightedAdSelector limited = selector(registry);
        // a is held, so the limited selector can only return b; once b is held too, nothing is
        // left.
        LoadedAd heldB = limited.selectAd(weighted).value;
        assertSame(b, heldB.ad);
        assertError(NO_CACHED_AD, limited.selectAd(weighted));
        assertNotNull(heldA);

        // a pending caching error is reported once instead of NO_CACHED_AD
        AdError cacheError = pendingErrors.error = new AdError(FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION);
        // selectAd takes the error out of the holder, so the field is null afterwards and the next
        // call falls back to NO_CACHED_AD.
        assertSame(cacheError, limited.selectAd(weighted).error);
        assertNull(pendingErrors.error);
        assertError(NO_CACHED_AD, limited.selectAd(weighted));
    }

    @Test
    public void selectionContextFailures() {
        assertError(NO_MEDIA_CONFIG, new AdEnvironment(clock, null, new ArrayList<>()).createSelectionContext(new AdRequestInfo("s", FS), validator));
        // The request asks for slot s, so a config listing only t is not found; s present but
        // disabled gives SLOT_DISABLED.
        assertError(AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND, context(new SlotConfig("t", Arrays.asList(FS), true, false, 0.0), FS));
        assertError(SLOT_DISABLED, context(new SlotConfig("s", Arrays.asList(FS), false, false, 0.0), FS));
        // The context takes its time from the environment's clock.
        assertEquals(NOW, context(0.0, FS).nowMs);
    }

    private static void assertError(AdErrorType type, HttpResult<?> result) {
        assertFalse(result.isSuccess);
        assertEquals(type, result.error.type);
    }

    private HttpResult<LoadedAd> pick(double slotWeight, FiveAdFormat format, AdEntry... entries) {
        // Each pick gets a fresh selector with registry limit 1, so no earlier pick still holds an
        // ad.
        return selector(new AdRegistry(1)).selectAd(context(slotWeight, format, entries));
    }

    private WeightedAdSelector selector(AdRegistry registry) {
        return new WeightedAdSelector(validator, registry, new Random(7), pendingErrors);
    }

    private HttpResult<AdSelectionContext> context(SlotConfig slot, FiveAdFormat format, AdEntry... entries) {
        MediaConfig mediaConfig = new MediaConfig("{}", Arrays.asList(slot), true, null, null, false, 1, 0L, false);
        return new AdEnvironment(clock, mediaConfig, Arrays.asList(entries)).createSelectionContext(new AdRequestInfo("s", format), validator);
    }

    private AdSelectionContext context(double slotWeight, FiveAdFormat format, AdEntry... entries) {
        // Slot s enables only FULLSCREEN, with the check off and the given weight.
        return context(new SlotConfig("s", Arrays.asList(FS), true, false, slotWeight), format, entries).value;
    }

    private static AdEntry entry(Ad ad) {
        return new AdEntry(ad, 1.0, COMPLETE, 0);
    }

    private static TimeRange range(long startMs, long endMs) {
        TimeRange r = new TimeRange();
        r.startMs = startMs;
        r.endMs = endMs;
        return r;
    }

    private static Ad ad(int id, Consumer<AdBuilder> tweak) {
        AdBuilder b = new AdBuilder();
        // Only the first cc id part varies, and registry limits count per cc id.
        b.ccId = new CreativeCampaignId(id, 1, 392);
        // The ad stays valid unless a tweak sets an earlier expiry.
        b.expiryMs = Long.MAX_VALUE;
        b.formatMappings.add(new FormatMapping("FULLSCREEN", 1));
        b.formatMappings.add(new FormatMapping("CUSTOM_LAYOUT", 1));
        b.formatConfigs.add(new FormatConfig(1, null, null, null, null));
        // The tweak runs last, so it can override any default above.
        tweak.accept(b);
        return b.build();
    }
}
