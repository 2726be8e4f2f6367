package com.elvovia.ad.internal.media_user_attribute;

import androidx.annotation.NonNull;

// One key/value attribute of the app's user
public class MediaUserAttribute {
    @NonNull public final String key;
    @NonNull public final String value;

    public MediaUserAttribute(@NonNull String key, @NonNull String value) {
        this.key = key;
        this.value = value;
    }
}
