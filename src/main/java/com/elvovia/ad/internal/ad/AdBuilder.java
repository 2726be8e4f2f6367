/*
 * Collects an ad's settings in mutable public fields, most starting null and some with defaults,
 * and turns them into an Ad with build(). build walks the main resource slots and every format
 * config, including its fullscreen screens and custom layouts, and appends each Resource it finds
 * to one flat list. It then passes all fields and that list to the Ad constructor by position.
 * Nothing is validated or deduplicated, so a resource reached through two paths appears twice. The
 * lists the builder holds are handed to the built Ad by reference.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.BeaconEntry;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutItem;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenItem;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;

import java.util.ArrayList;
import java.util.List;

public class AdBuilder {

    @Nullable public String adId;
    @Nullable public String contentKey;
    @Nullable public Long createdAtMs;
    @Nullable public CreativeCampaignId ccId;
    @Nullable public CustomLayoutConfig customLayout;
    /**
     * Unless overwritten, a built Ad is a MOVIE with instruction mode INSTRUCTURED_BY_SERVER.
     */
    @NonNull public CreativeType creativeType = CreativeType.MOVIE;
    @NonNull public InstructionMode instructionMode = InstructionMode.INSTRUCTURED_BY_SERVER;
    @Nullable public Long expiryMs;
    @Nullable public List<TimeRange> timeRanges;
    @Nullable public List<String> allowedSlotIds;
    @Nullable public List<String> blockedSlotIds;
    /**
     * Passed to Ad as playbackRatioVisibleCondition, so 0.9 becomes the default for that field.
     */
    public double playbackRatio = 0.9;
    @Nullable public AdSize size;
    @Nullable public Integer version;
    /**
     * Defaults to FULL_CACHE_PLAYER, so Ad.isPartialCacheMovie stays false until this is changed
     * together with setting playerConfig and a MOVIE creative type.
     */
    public PlayerType playerType = PlayerType.FULL_CACHE_PLAYER;
    @Nullable public PlayerConfig playerConfig;
    /**
     * Both the click action and the landing type default to REDIRECT_IN_BROWSER.
     */
    @NonNull public ClickAction clickAction = ClickAction.REDIRECT_IN_BROWSER;
    @NonNull public LandingType landingType = LandingType.REDIRECT_IN_BROWSER;
    @Nullable public String clickUrl;
    @Nullable public String trackingUrl;
    @Nullable public List<String> impressionUrls;
    @Nullable public List<String> clickUrls;
    /**
     * The sequence starts at 1, not 0.
     */
    public int sequence = 1;
    @Nullable public Resource mainResource;
    @Nullable public Resource thumbnailResource;
    @Nullable public Resource overlayResource;
    @Nullable public Resource videoResource;
    @Nullable public Resource sideResource;
    @Nullable public String tag;
    @Nullable public Object extraData;
    @Nullable public String bodyHtml;
    @Nullable public String headerHtml;
    @Nullable public String footerHtml;
    @Nullable public String scriptUrl;
    /**
     * Each builder starts with its own empty lists. build passes these same instances to Ad, so
     * adding to them after build also changes the built ad's lists.
     */
    @NonNull public List<FormatMapping> formatMappings = new ArrayList<>();
    @NonNull public List<FormatConfig> formatConfigs = new ArrayList<>();

    /**
     * Because this starts as an empty list rather than null, a built Ad returns a fresh empty
     * ArrayList from getBeaconsByType unless this field is set to null.
     */
    @Nullable public List<BeaconEntry> beacons = new ArrayList<>();

    /**
     * The default progress ratio of 0.5 is passed to Ad unchanged.
     */
    public double progressRatio = 0.5;
    @Nullable public BeaconSpec startBeacon;
    @Nullable public BeaconSpec endBeacon;
    @Nullable public List<BeaconSpec> progressBeacons;
    @Nullable public ThirdPartyAdFeature thirdParty;
    @Nullable public String extraTag;

    /**
     * Precondition: adId, contentKey, createdAtMs, ccId, expiryMs, size, version, mainResource,
     * startBeacon and endBeacon start null here but are non-null in Ad, and build never checks
     * them, so they must be assigned first. Each call allocates a new resources list, so repeated
     * builds do not accumulate resources.
     */
    public Ad build() {
        // collect all resources
        List<Resource> resources = new ArrayList<>();
        // The main resource always goes first, followed by the thumbnail, overlay, video and side
        // resources in that order when set. Example: with only main and thumbnail set and one
        // format config whose customLayout has two items, each holding a single resource, the list
        // is main, thumbnail, item one, item two.
        resources.add(mainResource);
        if (thumbnailResource != null) {
            resources.add(thumbnailResource);
        }
        if (overlayResource != null) {
            resources.add(overlayResource);
        }
        if (videoResource != null) {
            resources.add(videoResource);
        }
        if (sideResource != null) {
            resources.add(sideResource);
        }
        // For each format config in list order, resources are appended in this order: details
        // resources, legacy resources, fullscreen resources, then the resources inside its custom
        // layouts.
        for (FormatConfig fc : formatConfigs) {
            if (fc.details != null && fc.details.formatConfigResources != null && fc.details.formatConfigResources.resources != null) {
                resources.addAll(fc.details.formatConfigResources.resources);
            }
            if (fc.legacyConfig != null && fc.legacyConfig.resources != null) {
                resources.addAll(fc.legacyConfig.resources);
            }
            // A new list is made for each format config. It gathers the config's own custom layout
            // and any fullscreen custom layouts, so the single loop below can pull resources from
            // all of them.
            List<CustomLayout> customLayouts = new ArrayList<>();
            if (fc.customLayout != null) {
                customLayouts.add(fc.customLayout);
            }
            if (fc.fullscreen != null) {
                // Once fullscreen is set, firstScreen and secondScreen are dereferenced without
                // checks, as are the image objects of overlay, banner and buttons. Only the final
                // resource is null-checked, so those objects must be non-null whenever their
                // parent is.
                if (fc.fullscreen.firstScreen.standard != null && fc.fullscreen.firstScreen.standard.overlay != null && fc.fullscreen.firstScreen.standard.overlay.image.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.standard.overlay.image.resource);
                }
                if (fc.fullscreen.firstScreen.standard != null && fc.fullscreen.firstScreen.standard.banner != null && fc.fullscreen.firstScreen.standard.banner.image.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.standard.banner.image.resource);
                }
                // Buttons contribute up to two resources, one from image and one from
                // alternateImage, each checked separately.
                if (fc.fullscreen.firstScreen.standard != null && fc.fullscreen.firstScreen.standard.buttons != null && fc.fullscreen.firstScreen.standard.buttons.image.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.standard.buttons.image.resource);
                }
                if (fc.fullscreen.firstScreen.standard != null && fc.fullscreen.firstScreen.standard.buttons != null && fc.fullscreen.firstScreen.standard.buttons.alternateImage.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.standard.buttons.alternateImage.resource);
                }
                if (fc.fullscreen.firstScreen.custom != null && fc.fullscreen.firstScreen.custom.overlay != null && fc.fullscreen.firstScreen.custom.overlay.image.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.custom.overlay.image.resource);
                }
                if (fc.fullscreen.firstScreen.custom != null && fc.fullscreen.firstScreen.custom.banner != null && fc.fullscreen.firstScreen.custom.banner.image.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.custom.banner.image.resource);
                }
                if (fc.fullscreen.firstScreen.custom != null && fc.fullscreen.firstScreen.custom.buttons != null && fc.fullscreen.firstScreen.custom.buttons.image.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.custom.buttons.image.resource);
                }
                if (fc.fullscreen.firstScreen.custom != null && fc.fullscreen.firstScreen.custom.buttons != null && fc.fullscreen.firstScreen.custom.buttons.alternateImage.resource != null) {
                    resources.add(fc.fullscreen.firstScreen.custom.buttons.alternateImage.resource);
                }
                // Custom screens add their background and icon resources directly, not through an
                // image wrapper.
                if (fc.fullscreen.firstScreen.custom != null && fc.fullscreen.firstScreen.custom.backgroundResource != null) {
                    resources.add(fc.fullscreen.firstScreen.custom.backgroundResource);
                }
                if (fc.fullscreen.firstScreen.custom != null && fc.fullscreen.firstScreen.custom.iconResource != null) {
                    resources.add(fc.fullscreen.firstScreen.custom.iconResource);
                }
                if (fc.fullscreen.firstScreen.custom != null) {
                    // The main layout of a custom screen is added without a null check, and its
                    // items are iterated below, so a custom screen needs a layout. The optional
                    // layout is added only when present.
                    customLayouts.add(fc.fullscreen.firstScreen.custom.layout);
                    if (fc.fullscreen.firstScreen.custom.optionalLayout != null) {
                        customLayouts.add(fc.fullscreen.firstScreen.custom.optionalLayout);
                    }
                }
                // The second screen mirrors the first but has no buttons. Instead, its standard
                // part adds its own mainResource and one resource per item.
                if (fc.fullscreen.secondScreen.standard != null && fc.fullscreen.secondScreen.standard.overlay != null && fc.fullscreen.secondScreen.standard.overlay.image.resource != null) {
                    resources.add(fc.fullscreen.secondScreen.standard.overlay.image.resource);
                }
                if (fc.fullscreen.secondScreen.standard != null && fc.fullscreen.secondScreen.standard.banner != null && fc.fullscreen.secondScreen.standard.banner.image.resource != null) {
                    resources.add(fc.fullscreen.secondScreen.standard.banner.image.resource);
                }
                if (fc.fullscreen.secondScreen.standard != null && fc.fullscreen.secondScreen.standard.mainResource != null) {
                    resources.add(fc.fullscreen.secondScreen.standard.mainResource);
                }
                if (fc.fullscreen.secondScreen.standard != null && fc.fullscreen.secondScreen.standard.items != null) {
                    for (FullscreenItem fullscreenItem : fc.fullscreen.secondScreen.standard.items) {
                        // Each item's image resource is appended as it is, in item order.
                        resources.add(fullscreenItem.image.resource);
                    }
                }
                if (fc.fullscreen.secondScreen.custom != null && fc.fullscreen.secondScreen.custom.overlay != null && fc.fullscreen.secondScreen.custom.overlay.image.resource != null) {
                    resources.add(fc.fullscreen.secondScreen.custom.overlay.image.resource);
                }
                if (fc.fullscreen.secondScreen.custom != null && fc.fullscreen.secondScreen.custom.banner != null && fc.fullscreen.secondScreen.custom.banner.image.resource != null) {
                    resources.add(fc.fullscreen.secondScreen.custom.banner.image.resource);
                }
                if (fc.fullscreen.secondScreen.custom != null && fc.fullscreen.secondScreen.custom.mainResource != null) {
                    resources.add(fc.fullscreen.secondScreen.custom.mainResource);
                }
                if (fc.fullscreen.secondScreen.custom != null && fc.fullscreen.secondScreen.custom.backgroundResource != null) {
                    resources.add(fc.fullscreen.secondScreen.custom.backgroundResource);
                }
                if (fc.fullscreen.secondScreen.custom != null && fc.fullscreen.secondScreen.custom.iconResource != null) {
                    resources.add(fc.fullscreen.secondScreen.custom.iconResource);
                }
                if (fc.fullscreen.secondScreen.custom != null) {
                    // The same rule as for the first screen applies: the layout is required, and
                    // the optional layout is added only when non-null.
                    customLayouts.add(fc.fullscreen.secondScreen.custom.layout);
                    if (fc.fullscreen.secondScreen.custom.optionalLayout != null) {
                        customLayouts.add(fc.fullscreen.secondScreen.custom.optionalLayout);
                    }
                }
            }
            // A single component may fill several of these fields. Every non-null source is
            // appended, so one item can contribute several resources.
            for (CustomLayout cl : customLayouts) {
                for (CustomLayoutItem item : cl.items) {
                    if (item.component.resource != null) {
                        resources.add(item.component.resource);
                    }
                    // resourceGroup and resourceSet are added whole once present, so their inner
                    // resources lists must not be null. formatConfigResources checks its list
                    // first.
                    if (item.component.resourceGroup != null) {
                        resources.addAll(item.component.resourceGroup.resources);
                    }
                    if (item.component.formatConfigResources != null && item.component.formatConfigResources.resources != null) {
                        resources.addAll(item.component.formatConfigResources.resources);
                    }
                    // The two halves of a pair are added independently, so a pair with only its
                    // second half set still contributes that resource.
                    if (item.component.resourcePair != null && item.component.resourcePair.first != null) {
                        resources.add(item.component.resourcePair.first);
                    }
                    if (item.component.resourcePair != null && item.component.resourcePair.second != null) {
                        resources.add(item.component.resourcePair.second);
                    }
                    if (item.component.resourceSet != null) {
                        resources.addAll(item.component.resourceSet.resources);
                    }
                }
            }
        }
        // The arguments follow the Ad constructor's parameter order exactly. The call is
        // positional, so any change to one signature must be mirrored here.
        return new Ad(adId, creativeType, contentKey, createdAtMs, ccId, customLayout, instructionMode, expiryMs, timeRanges, allowedSlotIds, blockedSlotIds, playbackRatio, size, version, playerType, playerConfig, clickAction, landingType, clickUrl, trackingUrl, impressionUrls, clickUrls, sequence, mainResource, thumbnailResource, overlayResource, videoResource, sideResource, tag, extraData, bodyHtml, headerHtml, footerHtml, scriptUrl, formatMappings, formatConfigs, beacons, progressRatio, startBeacon, endBeacon, progressBeacons, thirdParty, extraTag, resources);
    }
}
