/*
 * One entry of a custom layout whose Component carries what it shows: a single resource, a pair of
 * resources, or one of three FormatConfig.Resources lists.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

/**
 * An item of a custom layout; its component holds the resources it shows.
 */
public class CustomLayoutItem {
    @NonNull public final Component component;

    public CustomLayoutItem(@NonNull Component component) {
        this.component = component;
    }

    /**
     * Every slot is nullable and stored as given; the constructor does not check how many are set,
     * so readers must test each one for null.
     */
    public static class Component {
        @Nullable public final Resource resource;
        @Nullable public final FormatConfig.Resources resourceGroup;
        @Nullable public final FormatConfig.Resources formatConfigResources;
        @Nullable public final ResourcePair resourcePair;
        @Nullable public final FormatConfig.Resources resourceSet;

        public Component(@Nullable Resource resource, @Nullable FormatConfig.Resources resourceGroup, @Nullable FormatConfig.Resources formatConfigResources, @Nullable ResourcePair resourcePair, @Nullable FormatConfig.Resources resourceSet) {
            this.resource = resource;
            this.resourceGroup = resourceGroup;
            this.formatConfigResources = formatConfigResources;
            this.resourcePair = resourcePair;
            this.resourceSet = resourceSet;
        }
    }

    /**
     * Two nullable resources kept in order as first and second; either or both may be null.
     */
    public static class ResourcePair {
        @Nullable public final Resource first;
        @Nullable public final Resource second;

        public ResourcePair(@Nullable Resource first, @Nullable Resource second) {
            this.first = first;
            this.second = second;
        }
    }
}
