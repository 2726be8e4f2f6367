/*
 * Per-ad OM settings: the verification entries to run, the impression type and an optional content
 * URL that may be null. All three are final fields set once by the constructor. toString labels
 * the URL contentURL and wraps the verification list in single quotes.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class OMAdConfig {
    public OMAdConfig(
            @NonNull List<OMAdVerification> verifications,
            @NonNull ImpressionType impressionType,
            @Nullable String contentUrl) {
        this.verifications = verifications;
        this.impressionType = impressionType;
        this.contentUrl = contentUrl;
    }

    @NonNull public final List<OMAdVerification> verifications;

    @NonNull public final ImpressionType impressionType;

    @Nullable public final String contentUrl;

    @NonNull
    @Override
    public String toString() {
        return "OMAdConfig{"
                + "verifications='"
                + verifications
                + '\''
                + ", impressionType="
                + impressionType
                + ", contentURL="
                + contentUrl
                + '}';
    }
}
