// Stand-in for the OM SDK (com.iab.omid.library.linecorp1), test classpath only: the members OmidApi reflects on; calls are recorded in Omid.calls.
package com.iab.omid.library.linecorp1.adsession.media;

import com.iab.omid.library.linecorp1.Omid;
import com.iab.omid.library.linecorp1.adsession.AdSession;

public final class MediaEvents {
    public static MediaEvents createMediaEvents(AdSession adSession) {
        Omid.calls.add("MediaEvents.createMediaEvents");
        return new MediaEvents();
    }

    /**
     * This stub records any duration and volume, unlike the OM SDK, which throws
     * IllegalArgumentException for a duration of zero or less or a volume outside 0 to 1.
     */
    public void start(float duration, float mediaPlayerVolume) {
        Omid.calls.add("MediaEvents.start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        Omid.calls.add("MediaEvents.firstQuartile");
    }

    public void midpoint() {
        Omid.calls.add("MediaEvents.midpoint");
    }

    public void thirdQuartile() {
        Omid.calls.add("MediaEvents.thirdQuartile");
    }

    public void complete() {
        Omid.calls.add("MediaEvents.complete");
    }

    public void pause() {
        Omid.calls.add("MediaEvents.pause");
    }

    public void resume() {
        Omid.calls.add("MediaEvents.resume");
    }

    public void bufferStart() {
        Omid.calls.add("MediaEvents.bufferStart");
    }

    public void bufferFinish() {
        Omid.calls.add("MediaEvents.bufferFinish");
    }

    public void skipped() {
        Omid.calls.add("MediaEvents.skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        Omid.calls.add("MediaEvents.volumeChange " + mediaPlayerVolume);
    }

    public void playerStateChange(PlayerState playerState) {
        Omid.calls.add("MediaEvents.playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        Omid.calls.add("MediaEvents.adUserInteraction " + interactionType);
    }
}
