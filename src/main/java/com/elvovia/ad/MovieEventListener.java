package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.movie.PlayerControl;

// events of a movie player, implemented by the view that shows the ad.
public interface MovieEventListener extends PlayerControl.PlayerListener {
    // the first frame is ready; the player can be started.
    void onMovieReady(@NonNull PlayerControl player);

    // the player lost its surface (also called when the movie completes).
    void onSurfaceError(@NonNull PlayerControl player);

    // playback position in ms, reported on pause.
    void onProgress(int positionMs);

    void onError(@NonNull AdError error);
}
