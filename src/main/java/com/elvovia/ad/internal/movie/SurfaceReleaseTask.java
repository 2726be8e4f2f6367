/*
 * Runnable that notifies a SurfaceCallback before releasing its Surface.
 */
package com.elvovia.ad.internal.movie;

import android.view.Surface;

public class SurfaceReleaseTask implements Runnable {
    public final MovieTextureView.SurfaceCallback callback;
    public final Surface surface;
    public SurfaceReleaseTask(final MovieTextureView view, final MovieTextureView.SurfaceCallback callback, final Surface surface) {
        this.callback = callback;
        this.surface = surface;
    }
    @Override
    public void run() {
        // onSurfaceDestroy runs first, so a MediaPlayerController callback detaches and frees its
        // player while the Surface is still valid.
        this.callback.onSurfaceDestroy();
        this.surface.release();
    }
}
