/*
 * Wraps a TextureView and hands its Surface to one SurfaceCallback, always through posts to that
 * callback's Handler. deliverSurface passes on the held Surface, or one built from the available
 * SurfaceTexture; if no texture exists yet, it sets surfaceReadyPending, and
 * onSurfaceTextureAvailable delivers later. When the texture is destroyed or releaseSurface is
 * called, the callback gets onSurfaceDestroy before the Surface is released. All this state is
 * shared under lock between the UI-thread texture callbacks and callers.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.ErrorReporter;

public class MovieTextureView implements TextureView.SurfaceTextureListener {

    // thread-safe: immutable.
    public final @NonNull AdLogger logger;

    // view
    public final @NonNull TextureView textureView;

    /**
     * Unique per instance through identityHashCode, so log lines from different views can be told
     * apart.
     */
    public final String tag = MovieTextureView.class.getName() + System.identityHashCode(this);

    /**
     * Guards surfaceTexture, surface, callback, handler and surfaceReadyPending, which both the
     * texture callbacks and deliverSurface and releaseSurface touch.
     */
    final public Object lock = new Object();
    // a surface texture is stored here when it is available.
    // null when there is no surface available yet.
    public @Nullable SurfaceTexture surfaceTexture;
    // a surface is created from the surface texture, set to null when it is released.
    public @Nullable Surface surface;
    public @Nullable SurfaceCallback callback;
    public @Nullable Handler handler;
    // true if a surface was requested before the surface texture became available.
    public boolean surfaceReadyPending = false;

    /**
     * Receiver of surfaces. Within this class both methods are invoked only through posts to the
     * Handler given with setCallback.
     */
    public interface SurfaceCallback {
        public void onSurfaceCreate(@NonNull Surface surface);
        public void onSurfaceDestroy();
    }

    public MovieTextureView(@NonNull Context context, @NonNull AdLogger logger) {
        this.logger = logger;
        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(this);
    }

    public @NonNull View getView() {
        return textureView;
    }

    public void setCallback(final @NonNull SurfaceCallback callback, final @NonNull Handler handler) {
        synchronized (lock) {
            // Clearing the pending flag keeps a request made under an earlier callback from being
            // delivered to this one.
            this.surfaceReadyPending = false;
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * Drops only the Surface. surfaceTexture stays, so the next deliverSurface builds a new
     * Surface from it; the old one is released after onSurfaceDestroy, or at once when no callback
     * is set.
     */
    void releaseSurface() {
        final Surface surface;
        final SurfaceCallback callback;
        final Handler handler;
        synchronized (lock) {
            surface = this.surface;
            if (surface != null) {
                this.surface = null;
            } else {
                return;
            }
            callback = this.callback;
            handler = this.handler;
        }
        if (callback != null && handler != null) {
            handler.post(new SurfaceReleaseTask(this, callback, surface));
        } else {
            surface.release();
        }
    }

    public void deliverSurface() {
        Surface surface;
        final SurfaceCallback callback;
        final Handler handler;
        // Three cases: reuse the held Surface, wrap the available texture in a new one, or mark
        // the request pending and return.
        synchronized (this.lock) {
            surface = this.surface;
            if (surface != null) {
                this.surfaceReadyPending = false;
            } else {
                SurfaceTexture sf = this.surfaceTexture;
                if (sf != null) {
                    this.surfaceReadyPending = false;
                    surface = new Surface(sf);
                    this.surface = surface;
                } else {
                    this.surfaceReadyPending = true;
                    // surface is not ready yet, delivered when the surface texture becomes available.
                    return;
                }
            }
            callback = this.callback;
            handler = this.handler;
        }
        if (callback != null && handler != null) {
            final Surface surface_captured = surface;
            // Delivery is posted even when a Surface already exists, so onSurfaceCreate runs on
            // the callback's handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSurfaceCreate(surface_captured);
                }
            });
        }
    }

    // threads: ui thread.
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture sf, int width, int height) {
        try {
            this.logger.onFullCacheMovieTextureAvailable(tag, width, height);
            final Surface s;
            final boolean pending;
            final SurfaceCallback callback;
            final Handler handler;

            synchronized (this.lock) {
                // A Surface is created each time the texture becomes available, but it is
                // delivered only if someone asked first; otherwise deliverSurface hands it out
                // later.
                this.surfaceTexture = sf;
                s = new Surface(sf);
                this.surface = s;
                // reset the pending state now that the surface become available.
                pending = this.surfaceReadyPending;
                this.surfaceReadyPending = false;
                callback = this.callback;
                handler = this.handler;
            }
            if (callback != null && handler != null && pending) {
                // success, notify mediaplayer.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSurfaceCreate(s);
                    }
                });
            }
        } catch (Throwable t) {
            // Failures are logged and reported rather than thrown back into the TextureView
            // callback.
            this.logger.onFullCacheMovieInvalidSurfaceTexture(tag);
            ErrorReporter.report(t);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture sf, int width, int height) {
        // size changes are only logged.
        this.logger.onFullCacheMovieOnSurfaceTextureSizeChanged(tag, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture sf) {
        try {
            this.logger.onFullCacheMovieSurfaceTextureDestroyed(tag);
            SurfaceCallback callback;
            final Handler handler;
            final Surface surface_captured;
            synchronized (lock) {
                if (this.surfaceTexture != sf) {
                    // ignore if the active one is not this given one.
                    return true;
                }
                this.surfaceTexture = null;
                surface_captured = this.surface;
                if (surface_captured != null) {
                    this.surface = null;
                } else {
                    return true;
                }
                callback = this.callback;
                handler = this.handler;
            }
            if (callback != null && handler != null) {
                // Returning false tells TextureView not to release the texture itself. The posted
                // task releases it after the callback has detached and the Surface has been
                // released.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSurfaceDestroy();
                        surface_captured.release();
                        sf.release();
                    }
                });
                // released later, return false.
                return false;
            } else {
                // Without a callback, the Surface is released here, and true lets TextureView
                // release the texture.
                surface_captured.release();
                return true;
            }
        } catch (Throwable t) {
            this.logger.onFullCacheMovieInvalidSurfaceTexture(tag);
            ErrorReporter.report(t);
            return true;
        }
    }

    // threads: ui thread.
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture sf) {
        // nothing is changed, notified for every frame.
    }
}
