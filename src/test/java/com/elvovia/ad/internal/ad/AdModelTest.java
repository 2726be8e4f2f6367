/*
 * Unit tests for the ad model that AdBuilder produces. They check the order in which build gathers
 * every resource URL of an ad and its format configs. They check the lookup from a format name
 * through the mappings to a config, the beacon lookups, the partial-cache check and the AdSize
 * mapping both ways. Each test fills a fresh AdBuilder's public fields, calls build and asserts on
 * the resulting Ad. The helpers at the bottom wrap plain URL strings into the resource, image and
 * layout types, so an expected order can be read off one string.
 */
package com.elvovia.ad.internal.ad;

import static org.junit.Assert.*;

import com.elvovia.ad.internal.ad.beacon.BeaconEntry;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutItem;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfig.*;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AdModelTest {

    @Test
    public void buildCollectsEveryResourceOfTheAdAndItsFormatConfig() {
        // Every slot of this component is filled, so each field adds URLs; they appear in
        // constructor order cr, cg1 cg2, cf, cp1 cp2, cs, after all screen URLs in the expected
        // string.
        CustomLayoutItem.Component all = new CustomLayoutItem.Component(r("cr"), res("cg1", "cg2"), res("cf"),
                new CustomLayoutItem.ResourcePair(r("cp1"), r("cp2")), res("cs"));
        // A layout with no items adds no URLs; both custom screens share it, so only their other
        // parts and the option layout contribute.
        CustomLayout empty = new CustomLayout(new ArrayList<>());
        // The expected order visits first-screen standard, first-screen custom, second-screen
        // standard with its item images it1 and it2, then second-screen custom; opt, nested in the
        // first custom screen's layout, comes last of all.
        Fullscreen fullscreen = new Fullscreen(
                new Screen<>(new FirstScreenStandard(el("fs-o"), el("fs-b"), new Buttons(img("fs-k"), img("fs-a"))),
                        new FirstScreenCustom(el("fc-o"), el("fc-b"), new Buttons(img("fc-k"), img("fc-a")), r("fc-bg"), r("fc-ic"),
                                empty, layout(new CustomLayoutItem.Component(r("opt"), null, null, null, null)))),
                new Screen<>(new SecondScreenStandard(el("ss-o"), el("ss-b"), r("ss-m"),
                        Arrays.asList(new FullscreenItem(img("it1")), new FullscreenItem(img("it2")))),
                        new SecondScreenCustom(el("sc-o"), el("sc-b"), r("sc-m"), r("sc-bg"), r("sc-ic"), empty, null)));
        AdBuilder b = new AdBuilder();
        b.mainResource = r("main");
        b.videoResource = r("video");
        // Config id 7 carries details, a second resource list, the full component layout and the
        // fullscreen config; their URLs follow main and video in the expected string.
        b.formatConfigs.add(new FormatConfig(7, new Details(res("det")), res("leg"), layout(all), fullscreen));
        Ad ad = b.build();

        // Joining every URL with a trailing space lets one comparison check both the set and the
        // order, and that the null fields above add nothing.
        StringBuilder urls = new StringBuilder();
        for (Resource resource : ad.resources) {
            urls.append(resource.url).append(' ');
        }
        assertEquals("main video det leg fs-o fs-b fs-k fs-a fc-o fc-b fc-k fc-a fc-bg fc-ic "
                + "ss-o ss-b ss-m it1 it2 sc-o sc-b sc-m sc-bg sc-ic cr cg1 cg2 cf cp1 cp2 cs opt ", urls.toString());
    }

    @Test
    public void findFormatConfigFollowsTheFormatMapping() {
        // Only id 7 has a config; CUSTOM_LAYOUT maps to 8, which has none, so the lookup goes from
        // name to id to config and yields null when either step misses.
        FormatConfig config = new FormatConfig(7, null, null, null, null);
        AdBuilder b = new AdBuilder();
        b.formatMappings.add(new FormatMapping("FULLSCREEN", 7));
        b.formatMappings.add(new FormatMapping("CUSTOM_LAYOUT", 8));
        b.formatConfigs.add(config);
        Ad ad = b.build();

        assertSame(config, Ad.findFormatConfig(ad, "FULLSCREEN"));
        assertNull(Ad.findFormatConfig(ad, "CUSTOM_LAYOUT")); // mapped to an id without config
        assertNull(Ad.findFormatConfig(ad, "OTHER"));
        // A null ad is answered with null, not an exception.
        assertNull(Ad.findFormatConfig(null, "FULLSCREEN"));
    }

    @Test
    public void beaconLookUps() {
        BeaconEntry impression1 = new BeaconEntry(BeaconType.IMPRESSION);
        BeaconEntry impression2 = new BeaconEntry(BeaconType.IMPRESSION);
        BeaconSpec midpoint = new BeaconSpec(BeaconType.MIDPOINT);
        AdBuilder b = new AdBuilder();
        // Duplicates of one type are kept in list order by getBeaconsByType, and entries with a
        // null type are left out of getBeaconTypes, which unites both lists into three types.
        b.beacons = Arrays.asList(impression1, new BeaconEntry(BeaconType.CLICK), impression2, new BeaconEntry(null));
        b.progressBeacons = Arrays.asList(midpoint, new BeaconSpec(BeaconType.IMPRESSION), new BeaconSpec(null));
        Ad ad = b.build();

        assertEquals(Arrays.asList(impression1, impression2), ad.getBeaconsByType(BeaconType.IMPRESSION));
        assertTrue(ad.getBeaconsByType(BeaconType.COMPLETE).isEmpty());
        Set<BeaconType> types = ad.getBeaconTypes();
        assertEquals(3, types.size());
        assertTrue(types.containsAll(Arrays.asList(BeaconType.IMPRESSION, BeaconType.CLICK, BeaconType.MIDPOINT)));
        // The spec object itself is returned, not a copy.
        assertSame(midpoint, ad.getProgressBeacon(BeaconType.MIDPOINT));
        assertNull(ad.getProgressBeacon(BeaconType.COMPLETE));

        // With both lists null, the lookups answer an empty list, an empty set and null instead of
        // failing.
        b.beacons = null;
        b.progressBeacons = null;
        Ad bare = b.build();
        assertTrue(bare.getBeaconsByType(BeaconType.IMPRESSION).isEmpty());
        assertTrue(bare.getBeaconTypes().isEmpty());
        assertNull(bare.getProgressBeacon(BeaconType.MIDPOINT));
    }

    @Test
    public void partialCacheMovieNeedsThePartialPlayerAndItsConfig() {
        AdBuilder b = new AdBuilder();
        // Both the partial player type and a non-null player config are needed; each of the two
        // later builds drops one of them.
        b.playerType = PlayerType.PARTIAL_CACHE_PLAYER;
        b.playerConfig = new PlayerConfig();
        assertTrue(b.build().isPartialCacheMovie());
        b.playerType = PlayerType.FULL_CACHE_PLAYER;
        assertFalse(b.build().isPartialCacheMovie());
        b.playerType = PlayerType.PARTIAL_CACHE_PLAYER;
        b.playerConfig = null;
        assertFalse(b.build().isPartialCacheMovie());
    }

    @Test
    public void adSizeMapsBothWaysAndRefusesFreeSize() {
        assertEquals(AdSize.SizeType.W320_H180, AdSize.fromSize(320, 180));
        assertEquals(AdSize.SizeType.W500_H600, AdSize.fromSize(500, 600));
        // Only exact sizes map to a type: 320x181 is one pixel off and falls back to FREE_SIZE.
        assertEquals(AdSize.SizeType.FREE_SIZE, AdSize.fromSize(320, 181));
        AdSize size = AdSize.toAdSize(AdSize.SizeType.W250_H300);
        assertEquals(250, size.width);
        assertEquals(300, size.height);
        assertEquals(AdSize.SizeType.W250_H300, size.sizeType);
        assertThrows(IllegalArgumentException.class, () -> AdSize.toAdSize(AdSize.SizeType.FREE_SIZE));
    }

    /**
     * Each resource is identified by its URL alone, so the expected strings can name resources
     * directly.
     */
    private static Resource r(String url) {
        return Resource.fromUrl(url);
    }

    private static Resources res(String... urls) {
        List<Resource> list = new ArrayList<>();
        for (String url : urls) {
            list.add(r(url));
        }
        return new Resources(list);
    }

    private static Image img(String url) {
        return new Image(r(url));
    }

    private static ImageElement el(String url) {
        return new ImageElement(img(url));
    }

    private static CustomLayout layout(CustomLayoutItem.Component component) {
        return new CustomLayout(Arrays.asList(new CustomLayoutItem(component)));
    }
}
