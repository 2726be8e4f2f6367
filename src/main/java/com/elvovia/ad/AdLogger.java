/*
 * Writes SDK log lines to Android's Log under one fixed tag: log at info, logError at error, and
 * onUnexpectedCallback at warning with an "Unexpected callback: " prefix. The full-cache movie
 * surface hooks take the player's own tag, prefix it to a fixed message and route it through log
 * or logError, so the line is still written under this.tag.
 */
package com.elvovia.ad;

import android.util.Log;

import androidx.annotation.NonNull;

// SDK 之記錄者
public class AdLogger {
    @NonNull public final String tag;

    public void log(@NonNull String message) {
        Log.i(this.tag, message);
    }

    public void logError(@NonNull String message) {
        Log.e(this.tag, message);
    }

    public void onUnexpectedCallback(@NonNull String message) {
        Log.w(this.tag, "Unexpected callback: " + message);
    }

    public void onFullCacheMovieTextureAvailable(@NonNull String tag, int width, int height) {
        this.log(tag + ": surface texture available, " + width + "x" + height);
    }

    public void onFullCacheMovieInvalidSurfaceTexture(@NonNull String tag) {
        this.logError(tag + ": invalid surface texture");
    }

    public void onFullCacheMovieOnSurfaceTextureSizeChanged(@NonNull String tag, int width, int height) {
        this.log(tag + ": surface texture size changed, " + width + "x" + height);
    }

    public void onFullCacheMovieSurfaceTextureDestroyed(@NonNull String tag) {
        this.log(tag + ": surface texture destroyed");
    }

    public AdLogger(@NonNull String tag) {
        this.tag = tag;
    }
}
