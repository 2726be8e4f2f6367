/*
 * Holds one ad's settings as public final fields: what to show, when and where it may run, how
 * clicks and landings behave, which resources to load and which beacons to fire. The constructor
 * stores every argument as given, and AdBuilder.build in this package calls it, including the
 * resources list that build derives. The methods only read these fields. findFormatConfig resolves
 * a format key through formatMappings into formatConfigs, the beacon getters filter beacons and
 * progressBeacons by BeaconType, and isPartialCacheMovie combines three fields into one check.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.BeaconEntry;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Ad {

    @NonNull public final String adId;
    @NonNull public final CreativeType creativeType;
    @NonNull public final String contentKey;
    @NonNull public final Long createdAtMs;
    @NonNull public final CreativeCampaignId ccId;
    @Nullable public final CustomLayoutConfig customLayout;
    @NonNull public final InstructionMode instructionMode;
    @NonNull public final Long expiryMs;
    @Nullable public final List<TimeRange> timeRanges;
    @Nullable public final List<String> allowedSlotIds;
    @Nullable public final List<String> blockedSlotIds;
    /**
     * AdBuilder fills this from its playbackRatio, which defaults to 0.9.
     */
    public final double playbackRatioVisibleCondition;
    @NonNull public final AdSize size;
    @NonNull public final Integer version;
    @NonNull public final PlayerType playerType;
    @Nullable public final PlayerConfig playerConfig;
    @NonNull public final ClickAction clickAction;
    @NonNull public final LandingType landingType;
    @Nullable public final String clickUrl;
    @Nullable public final String trackingUrl;
    @Nullable public final List<String> impressionUrls;
    @Nullable public final List<String> clickUrls;
    public final int sequence;
    @NonNull public final Resource mainResource;
    @Nullable public final Resource thumbnailResource;
    @Nullable public final Resource overlayResource;
    @Nullable public final Resource videoResource;
    @Nullable public final Resource sideResource;
    @Nullable public final String html;
    @Nullable public final Object extraData;
    @Nullable public final String bodyHtml;
    @Nullable public final String headerHtml;
    @Nullable public final String footerHtml;
    @Nullable public final String scriptUrl;
    /**
     * findFormatConfig reads this list together with formatConfigs: a mapping's formatId points at
     * the FormatConfig whose id equals it. Both lists are stored by reference, so their contents
     * can still change after construction even though the fields are final.
     */
    @NonNull public final List<FormatMapping> formatMappings;
    @NonNull public final List<FormatConfig> formatConfigs;

    /**
     * getBeaconsByType and getBeaconTypes search these typed entries, and both treat a null list
     * as having no entries.
     */
    @Nullable public final List<BeaconEntry> beacons;
    /**
     * AdBuilder supplies 0.5 unless its progressRatio is changed.
     */
    public final double progressRatio;
    /**
     * getBeaconTypes looks at neither the start nor the end beacon, so their types appear in that
     * set only if they are also present in beacons or progressBeacons.
     */
    @NonNull public final BeaconSpec startBeacon;
    @NonNull public final BeaconSpec endBeacon;
    @Nullable public final List<BeaconSpec> progressBeacons;

    @Nullable public final ThirdPartyAdFeature thirdParty;
    @Nullable public final String extraTag;

    // all resources to load
    @NonNull public final List<Resource> resources;

    /**
     * Assigns each argument to the field of the same name, with no null checks or copies. The
     * parameters are positional and many share a type, so reordering them here without changing
     * AdBuilder.build still compiles but mixes fields up.
     */
    public Ad(@NonNull String adId, @NonNull CreativeType creativeType, @NonNull String contentKey, @NonNull Long createdAtMs, @NonNull CreativeCampaignId ccId, @Nullable CustomLayoutConfig customLayout, @NonNull InstructionMode instructionMode, @NonNull Long expiryMs, @Nullable List<TimeRange> timeRanges, @Nullable List<String> allowedSlotIds, @Nullable List<String> blockedSlotIds, double playbackRatioVisibleCondition, @NonNull AdSize size, @NonNull Integer version, @NonNull PlayerType playerType, @Nullable PlayerConfig playerConfig, @NonNull ClickAction clickAction, @NonNull LandingType landingType, @Nullable String clickUrl, @Nullable String trackingUrl, @Nullable List<String> impressionUrls, @Nullable List<String> clickUrls, int sequence, @NonNull Resource mainResource, @Nullable Resource thumbnailResource, @Nullable Resource overlayResource, @Nullable Resource videoResource, @Nullable Resource sideResource, @Nullable String html, @Nullable Object extraData, @Nullable String bodyHtml, @Nullable String headerHtml, @Nullable String footerHtml, @Nullable String scriptUrl, @NonNull List<FormatMapping> formatMappings, @NonNull List<FormatConfig> formatConfigs, @Nullable List<BeaconEntry> beacons, double progressRatio, @NonNull BeaconSpec startBeacon, @NonNull BeaconSpec endBeacon, @Nullable List<BeaconSpec> progressBeacons, @Nullable ThirdPartyAdFeature thirdParty, @Nullable String extraTag, @NonNull List<Resource> resources) {
        this.adId = adId;
        this.creativeType = creativeType;
        this.contentKey = contentKey;
        this.createdAtMs = createdAtMs;
        this.ccId = ccId;
        this.customLayout = customLayout;
        this.instructionMode = instructionMode;
        this.expiryMs = expiryMs;
        this.timeRanges = timeRanges;
        this.allowedSlotIds = allowedSlotIds;
        this.blockedSlotIds = blockedSlotIds;
        this.playbackRatioVisibleCondition = playbackRatioVisibleCondition;
        this.size = size;
        this.version = version;
        this.playerType = playerType;
        this.playerConfig = playerConfig;
        this.clickAction = clickAction;
        this.landingType = landingType;
        this.clickUrl = clickUrl;
        this.trackingUrl = trackingUrl;
        this.impressionUrls = impressionUrls;
        this.clickUrls = clickUrls;
        this.sequence = sequence;
        this.mainResource = mainResource;
        this.thumbnailResource = thumbnailResource;
        this.overlayResource = overlayResource;
        this.videoResource = videoResource;
        this.sideResource = sideResource;
        this.html = html;
        this.extraData = extraData;
        this.bodyHtml = bodyHtml;
        this.headerHtml = headerHtml;
        this.footerHtml = footerHtml;
        this.scriptUrl = scriptUrl;
        this.formatMappings = formatMappings;
        this.formatConfigs = formatConfigs;
        this.beacons = beacons;
        this.progressRatio = progressRatio;
        this.startBeacon = startBeacon;
        this.endBeacon = endBeacon;
        this.progressBeacons = progressBeacons;
        this.thirdParty = thirdParty;
        this.extraTag = extraTag;
        // The caller's list is kept as given; Ad never recomputes it from the resource fields, so
        // the two can disagree if an Ad is constructed directly.
        this.resources = resources;
    }

    // lookup format config
    @Nullable public static FormatConfig findFormatConfig(@Nullable Ad ad, @Nullable String formatKey) {
        // A null ad or a null key yields null instead of throwing, so callers can pass an
        // unresolved ad directly.
        if (ad == null) {
            return null;
        }
        if (formatKey == null) {
            return null;
        }
        // The loop does not stop at the first match, so with mappings ("banner", 3) and ("banner",
        // 5) the id used is 5. The int formatId is boxed here so that null can mean no mapping was
        // found.
        Integer formatId = null;
        for (FormatMapping fm : ad.formatMappings) {
            if (formatKey.equals(fm.formatKey)) {
                formatId = fm.formatId;
            }
        }
        if (formatId == null) {
            return null;
        }
        // The first config whose id equals formatId wins, and a mapped id with no matching config
        // still returns null.
        for (FormatConfig fc : ad.formatConfigs) {
            if (formatId.equals(fc.id)) {
                return fc;
            }
        }
        return null;
    }

    @NonNull
    public List<BeaconEntry> getBeaconsByType(@NonNull BeaconType beaconType) {
        // A null list gives the shared immutable empty list, so callers must not add to the
        // result. Otherwise a fresh ArrayList is returned.
        if (this.beacons == null) {
            return Collections.emptyList();
        }
        ArrayList<BeaconEntry> result = new ArrayList<>();
        for (BeaconEntry e : this.beacons) {
            // Calling equals on the argument means entries with a null type never match, rather
            // than throwing.
            if (beaconType.equals(e.type)) {
                result.add(e);
            }
        }
        return result;
    }

    @NonNull
    public Set<BeaconType> getBeaconTypes() {
        // build the list without duplications
        HashSet<BeaconType> kinds = new HashSet<>();

        // Both progressBeacons and beacons contribute, and a null list is skipped. The returned
        // HashSet is a fresh instance on each call and has no defined iteration order.
        if (this.progressBeacons != null) {
            for (BeaconSpec b : this.progressBeacons) {
                // add the type if set
                if (b.type != null) {
                    kinds.add(b.type);
                }
            }
        }

        if (this.beacons != null) {
            for (BeaconEntry e : this.beacons) {
                // add the type if set
                if (e.type != null) {
                    kinds.add(e.type);
                }
            }
        }

        return kinds;
    }

    @Nullable
    public BeaconSpec getProgressBeacon(@NonNull BeaconType type) {
        if (this.progressBeacons == null) {
            return null;
        }
        // Returns the first entry whose type matches, even if later entries share that type;
        // entries with a null type never match.
        for (BeaconSpec e : this.progressBeacons) {
            if (type.equals(e.type)) {
                return e;
            }
        }
        return null;
    }

    public boolean isPartialCacheMovie() {
        // True only when all three conditions hold, so a MOVIE on PARTIAL_CACHE_PLAYER without a
        // playerConfig returns false.
        return creativeType == CreativeType.MOVIE &&
                playerType == PlayerType.PARTIAL_CACHE_PLAYER &&
                playerConfig != null;
    }
}
