package com.elvovia.ad.internal.omid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.util.HttpResult;

public class OmidAdSession {
    @NonNull
    public final Object adSession;
    @NonNull
    public final Object omidObject;
    @Nullable
    public final Object customObject;
    @NonNull
    public final OMAdConfig verification;
    @NonNull
    public final AdLogger errorReporter;
    @NonNull
    public final OmidListener listener;

    public interface OmidListener {
    }

    public OmidAdSession(@NonNull Object adSession, @NonNull Object omidObject,
                         @Nullable Object customObject,
                         @NonNull OMAdConfig verification,
                         @NonNull AdLogger errorReporter,
                         @NonNull OmidListener listener) {
        this.adSession = adSession;
        this.omidObject = omidObject;
        this.customObject = customObject;
        this.verification = verification;
        this.errorReporter = errorReporter;
        this.listener = listener;
    }

    public final void fireImpression() {
        final HttpResult<Void> res = OmidApi.invokeOmidMethod(OmidApi.impressionOccurredMethod, void.class, this.omidObject);
        if (!res.isSuccess) {
            this.errorReporter.logError(res.error.describe());
        }
    }
}
