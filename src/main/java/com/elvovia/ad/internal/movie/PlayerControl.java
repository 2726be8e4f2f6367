package com.elvovia.ad.internal.movie;

/**
 * Playback control shared by the movie players; times are in milliseconds.
 */
public interface PlayerControl {
    interface PlayerListener {
    }
    // total duration in ms.
    int getDuration();
    // playback position in ms.
    int getPosition();
    // prepare for playing, idempotent, call once before start().
    void prepare();
    // start the playback
    void start();
    // stop the playback.
    void stop();
    // pause the playback. can be restarted by start().
    void pause();
    // discard the playback location and restart.
    void restart();
    // update the audio. true sets volume to 1 (=on). false sets volume to 0 (=off).
    void setVolume(boolean vol);
}
