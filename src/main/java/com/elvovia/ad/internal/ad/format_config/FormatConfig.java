/*
 * Describes how one ad is shown in one format, keyed by id, with optional parts for details, a
 * legacy resource list, a custom layout and a fullscreen layout. The nested classes are plain
 * holders composed into a tree: Fullscreen holds two Screens, each with a standard and a custom
 * variant. Those variants point to image elements, buttons, resources and custom layouts. Nothing
 * is validated, so any nullable branch may be missing and readers must check it before walking it.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenItem;

import java.util.List;

/**
 * How the ad is shown in one format, with the resources that needs.
 */
public class FormatConfig {
    /**
     * Matches a format id in the ad's format mappings; LoadTask builds one config per mapping with
     * this id and every other field null.
     */
    public final int id;
    @Nullable public final Details details;
    @Nullable public final Resources legacyConfig;
    @Nullable public final CustomLayout customLayout;
    @Nullable public final Fullscreen fullscreen;

    /**
     * Fields are stored as given; no combination of the optional parts is enforced.
     */
    public FormatConfig(int id, @Nullable Details details, @Nullable Resources legacyConfig, @Nullable CustomLayout customLayout, @Nullable Fullscreen fullscreen) {
        this.id = id;
        this.details = details;
        this.legacyConfig = legacyConfig;
        this.customLayout = customLayout;
        this.fullscreen = fullscreen;
    }

    public static class Details {
        @Nullable public final Resources formatConfigResources;

        public Details(@Nullable Resources formatConfigResources) {
            this.formatConfigResources = formatConfigResources;
        }
    }

    // a list of resources
    public static class Resources {
        /**
         * A null list and an empty list are both possible and are not told apart here.
         */
        @Nullable public final List<Resource> resources;

        public Resources(@Nullable List<Resource> resources) {
            this.resources = resources;
        }
    }

    // one image
    public static class Image {
        /**
         * May be null even inside a non-null Image, so an image element can exist without a
         * resource.
         */
        @Nullable public final Resource resource;

        public Image(@Nullable Resource resource) {
            this.resource = resource;
        }
    }

    // an element shown as an image (overlay, banner)
    public static class ImageElement {
        @NonNull public final Image image;

        public ImageElement(@NonNull Image image) {
            this.image = image;
        }
    }

    /**
     * Both images are required, though each may still carry a null resource.
     */
    public static class Buttons {
        @NonNull public final Image image;
        @NonNull public final Image alternateImage;

        public Buttons(@NonNull Image image, @NonNull Image alternateImage) {
            this.image = image;
            this.alternateImage = alternateImage;
        }
    }

    // the first screen (during playback) and the second screen (after it)
    public static class Fullscreen {
        /**
         * The Screen type parameters fix which standard and custom classes each screen can hold.
         */
        @NonNull public final Screen<FirstScreenStandard, FirstScreenCustom> firstScreen;
        @NonNull public final Screen<SecondScreenStandard, SecondScreenCustom> secondScreen;

        public Fullscreen(@NonNull Screen<FirstScreenStandard, FirstScreenCustom> firstScreen, @NonNull Screen<SecondScreenStandard, SecondScreenCustom> secondScreen) {
            this.firstScreen = firstScreen;
            this.secondScreen = secondScreen;
        }
    }

    // a screen in its standard or its custom style
    public static class Screen<S, C> {
        /**
         * A screen may have its standard variant, its custom variant, both or neither; nothing
         * here picks one.
         */
        @Nullable public final S standard;
        @Nullable public final C custom;

        public Screen(@Nullable S standard, @Nullable C custom) {
            this.standard = standard;
            this.custom = custom;
        }
    }

    public static class FirstScreenStandard {
        @Nullable public final ImageElement overlay;
        @Nullable public final ImageElement banner;
        @Nullable public final Buttons buttons;

        public FirstScreenStandard(@Nullable ImageElement overlay, @Nullable ImageElement banner, @Nullable Buttons buttons) {
            this.overlay = overlay;
            this.banner = banner;
            this.buttons = buttons;
        }
    }

    /**
     * Unlike the standard variant, it adds background and icon resources and a required layout.
     */
    public static class FirstScreenCustom {
        @Nullable public final ImageElement overlay;
        @Nullable public final ImageElement banner;
        @Nullable public final Buttons buttons;
        @Nullable public final Resource backgroundResource;
        @Nullable public final Resource iconResource;
        @NonNull public final CustomLayout layout;
        /**
         * A second layout that may be absent, beside the required one.
         */
        @Nullable public final CustomLayout optionalLayout;

        public FirstScreenCustom(@Nullable ImageElement overlay, @Nullable ImageElement banner, @Nullable Buttons buttons, @Nullable Resource backgroundResource, @Nullable Resource iconResource, @NonNull CustomLayout layout, @Nullable CustomLayout optionalLayout) {
            this.overlay = overlay;
            this.banner = banner;
            this.buttons = buttons;
            this.backgroundResource = backgroundResource;
            this.iconResource = iconResource;
            this.layout = layout;
            this.optionalLayout = optionalLayout;
        }
    }

    /**
     * After playback the standard screen has a main resource and a list of FullscreenItem images
     * in place of buttons.
     */
    public static class SecondScreenStandard {
        @Nullable public final ImageElement overlay;
        @Nullable public final ImageElement banner;
        @Nullable public final Resource mainResource;
        @Nullable public final List<FullscreenItem> items;

        public SecondScreenStandard(@Nullable ImageElement overlay, @Nullable ImageElement banner, @Nullable Resource mainResource, @Nullable List<FullscreenItem> items) {
            this.overlay = overlay;
            this.banner = banner;
            this.mainResource = mainResource;
            this.items = items;
        }
    }

    /**
     * Mirrors FirstScreenCustom, with a main resource in place of buttons.
     */
    public static class SecondScreenCustom {
        @Nullable public final ImageElement overlay;
        @Nullable public final ImageElement banner;
        @Nullable public final Resource mainResource;
        @Nullable public final Resource backgroundResource;
        @Nullable public final Resource iconResource;
        @NonNull public final CustomLayout layout;
        @Nullable public final CustomLayout optionalLayout;

        public SecondScreenCustom(@Nullable ImageElement overlay, @Nullable ImageElement banner, @Nullable Resource mainResource, @Nullable Resource backgroundResource, @Nullable Resource iconResource, @NonNull CustomLayout layout, @Nullable CustomLayout optionalLayout) {
            this.overlay = overlay;
            this.banner = banner;
            this.mainResource = mainResource;
            this.backgroundResource = backgroundResource;
            this.iconResource = iconResource;
            this.layout = layout;
            this.optionalLayout = optionalLayout;
        }
    }
}
