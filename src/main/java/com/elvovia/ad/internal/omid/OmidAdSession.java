/*
 * Holds the OM SDK session objects for one ad, together with its verification config, logger and
 * listener. The session objects are typed as Object because the SDK classes are reached only
 * through reflection in OmidApi. fireImpression reports an impression through the stored AdEvents
 * object.
 */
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
    public final Object adEvents;
    @Nullable
    public final Object customObject;
    @NonNull
    public final OMAdConfig verification;
    @NonNull
    public final AdLogger logger;
    @NonNull
    public final OmidListener listener;

    public interface OmidListener {
    }

    public OmidAdSession(@NonNull Object adSession, @NonNull Object adEvents,
                         @Nullable Object customObject,
                         @NonNull OMAdConfig verification,
                         @NonNull AdLogger logger,
                         @NonNull OmidListener listener) {
        this.adSession = adSession;
        this.adEvents = adEvents;
        this.customObject = customObject;
        this.verification = verification;
        this.logger = logger;
        this.listener = listener;
    }

    public final void fireImpression() {
        // A failed call, or one made when the SDK is unavailable, is only logged; the failure is
        // returned as a result, not thrown.
        final HttpResult<Void> res = OmidApi.invokeOmidMethod(OmidApi.impressionOccurredMethod, void.class, this.adEvents);
        if (!res.isSuccess) {
            this.logger.logError(res.error.describe());
        }
    }
}
