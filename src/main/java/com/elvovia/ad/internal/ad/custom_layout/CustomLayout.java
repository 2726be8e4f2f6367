/*
 * Holds the ordered list of items that make up one custom layout, as given to the constructor.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A layout made of custom items.
 */
public class CustomLayout {
    @NonNull public final List<CustomLayoutItem> items;

    public CustomLayout(@NonNull List<CustomLayoutItem> items) {
        this.items = items;
    }
}
