/*
 * Plays a movie from a file cache with an Android MediaPlayer drawn onto a Surface from
 * MovieTextureView, run as a state machine over PlayerState. Public controls such as prepare,
 * start, pause and restart change the state under lock, then act on the player or ask the view for
 * a surface outside it. The view answers through onSurfaceCreate, which builds a new MediaPlayer
 * and prepares it asynchronously, and onPrepared seeks to the saved position and then either
 * starts or reports that the movie is ready. Losing the surface releases the player but keeps a
 * waiting state and the position, so the next surface resumes. start and pause do nothing until
 * prepare has run.
 */
package com.elvovia.ad.internal.movie;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.MovieEventListener;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.cache.MovieCache;
import com.elvovia.ad.internal.util.HttpResult;
import com.elvovia.ad.internal.view.MovieView;
import com.elvovia.ad.internal.view.ViewUpdateTask;

import java.io.IOException;

@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MediaPlayerController implements
    PlayerControl,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
        MovieTextureView.SurfaceCallback {

    /**
     * Guards mediaPlayer, currentPosition (milliseconds) and state. Player calls are made after
     * the lock is left, on a reference copied inside it.
     */
    public final Object lock = new Object();
    // guarded by lock.
    public @Nullable MediaPlayer mediaPlayer;
    // we can restart from this offset, guarded by lock.
    public int currentPosition = 0;

    // immutable
    public final @NonNull MovieCache cache;
    // delayed jobs
    public final @NonNull Handler handler;
    // outward listener.
    public final @NonNull MovieEventListener listener;
    // movie view.
    public final @NonNull MovieView view;
    // movie view
    public final @NonNull MovieTextureView movieTextureView;

    /**
     * Milliseconds from MediaPlayer.getDuration, stored by onPrepared; 0 until a player has been
     * prepared.
     */
    public int duration;
    /**
     * The wanted volume, kept even when no player exists so that onPrepared applies it to each new
     * player as 1 or 0.
     */
    public boolean volumeOn;

    /**
     * prepare moves INITIALIZED to WAITING_SURFACE_FOR_FIRST_FRAME; a surface makes it
     * RENDERING_FIRST_FRAME, and a prepared player makes it PAUSED_WITH_MEDIA_PLAYER, which start
     * turns into PLAYING. The WITHOUT_SURFACE and WAITING states record intent while no player
     * exists, so a new surface resumes paused or playing. restart refuses ERROR.
     */
    public enum PlayerState {
        INITIALIZED, WAITING_SURFACE_FOR_FIRST_FRAME, RENDERING_FIRST_FRAME, PAUSED_WITHOUT_SURFACE, WAITING_SURFACE_FOR_PLAYING, PREPARING_FOR_PLAYING, PLAYING, PAUSED_WITH_MEDIA_PLAYER, COMPLETE, ERROR
    }
    // guarded by lock.
    public @NonNull PlayerState state;
    /**
     * Counts retries of the recoverable error in onError. After three retries, the next such error
     * is reported.
     */
    public int errorRetryCount;

    /**
     * Registers itself as the view's surface callback with a main-looper handler, so
     * onSurfaceCreate and onSurfaceDestroy are posted to the main thread.
     */
    public MediaPlayerController(final @NonNull MovieEventListener listener, final @NonNull MovieCache cache, final @NonNull MovieView view,
                          final @NonNull MovieTextureView movieTextureView) {
        this.listener = listener;
        this.cache = cache;
        this.view = view;
        this.handler = new Handler(Looper.getMainLooper());
        this.movieTextureView = movieTextureView;
        this.movieTextureView.setCallback(this, this.handler);

        this.duration = 0;
        this.volumeOn = true;

        this.state = PlayerState.INITIALIZED;
        this.errorRetryCount = 0;
    }

    // start the playback
    @Override
    public void start() {
        final MediaPlayer mp;
        final PlayerState afterState;
        synchronized (lock) {
            mp = mediaPlayer;
            switch (this.state) {
                case INITIALIZED: {
                    final String message = "Unexpected state for start(): " + this.state.name();
                    return;
                }
                // While the first frame is pending, start changes nothing: neither branch after
                // the lock matches these states, so playback is not begun.
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME: {
                    afterState = this.state;
                    break;
                }
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING: {
                    // ignored
                    return;
                }
                // No player exists, so the intent is recorded and a surface is requested.
                // onSurfaceCreate then moves to PREPARING_FOR_PLAYING, and onPrepared starts
                // playback at currentPosition.
                case PAUSED_WITHOUT_SURFACE: {
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    afterState = this.state;
                    break;
                }
                case PAUSED_WITH_MEDIA_PLAYER: {
                    // restart the playback
                    this.state = PlayerState.PLAYING;
                    afterState = this.state;
                    break;
                }
                case COMPLETE:
                case ERROR: {
                    final String message = "Unexpected state for start(): " + this.state.name();
                    return;
                }
                default: {
                    afterState = this.state;
                }
            }
        }
        if (afterState == PlayerState.WAITING_SURFACE_FOR_PLAYING) {
            // wait for a new surface.
            movieTextureView.deliverSurface();
        } else if (afterState == PlayerState.PLAYING) {
            mp.start();
            view.startUpdates();
        }
    }

    @Override
    public void stop() {
        this.releasePlayer();
    }

    // prepare for playing, idempotent, call once before start().
    @Override
    public void prepare() {
        // Any state other than INITIALIZED makes this a no-op, so repeated calls are harmless.
        synchronized (lock) {
            if (this.state != PlayerState.INITIALIZED) {
                final String message = "Unexpected state for prepare(): " + this.state.name();
                return;
            }
            // wait for a surface
            this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
            // continued on the following onSurfaceCreate()
        }
        // Runs outside the lock. deliverSurface posts onSurfaceCreate at once if a surface exists,
        // or later when the texture becomes available.
        movieTextureView.deliverSurface();
    }

    // total duration in ms.
    @Override
    public int getDuration() {
        return this.duration;
    }

    // playback position in ms.
    @Override
    public int getPosition() {
        final MediaPlayer mp;
        synchronized (lock) {
            // Outside PLAYING, the saved offset is the answer, such as the value pause stored.
            // Only while playing is the live player asked.
            if (this.state != PlayerState.PLAYING) {
                return this.currentPosition;
            }
            // currently playing
            mp = this.mediaPlayer;
        }
        return mp.getCurrentPosition();
    }

    @Override
    public void restart() {
        synchronized (this.lock) {
            if (this.state == PlayerState.ERROR) {
                // not recoverable by restart.
                return;
            }
            // retry from 0.
            this.currentPosition = 0;
            this.state = PlayerState.INITIALIZED;
        }
        // Setting INITIALIZED first matters: releasePlayer's switch then leaves the state alone
        // and skips saving a position, so currentPosition stays 0, and prepare's INITIALIZED check
        // passes. COMPLETE can be restarted this way.
        this.releasePlayer();
        this.prepare();
    }

    @Override
    public void pause() {
        final MediaPlayer mp;
        final PlayerState afterState;
        synchronized (lock) {
            mp = mediaPlayer;
            switch (this.state) {
                case INITIALIZED: {
                    // ignored
                    return;
                }
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER: {
                    // ignored
                    return;
                }
                case COMPLETE: {
                    // all data has been played. pause doesn't do anything in this state.
                    return;
                }
                case ERROR: {
                    return;
                }
                // No player is playing yet, so a pending play request becomes a pause. A later
                // start moves it back to WAITING_SURFACE_FOR_PLAYING and asks for a surface again.
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING: {
                     this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                     break;
                }
                case PLAYING: {
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                }
                // Reached for the first-frame states, which stay as they are. The view is still
                // stopped and progress is still reported below.
                default: {
                    break;
                }
            }
            afterState = this.state;
        }
        // update after-state
        if (afterState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // The position is captured before pausing, so getPosition and a player re-prepared
            // after a surface loss resume from here.
            this.currentPosition = mp.getCurrentPosition();
            mp.pause();
        }
        // update mediaplayer view.
        view.stopUpdates();
        // Reports the paused position on the main thread. In paused states getPosition returns
        // currentPosition.
        handler.post(new ProgressReportTask(this));
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, int what, int extra) {
        // Info events are not acted on; returning false marks them as unhandled.
        final String message = "Info what=" + what + " extra=" + extra;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The position is read from the finished player before taking the lock; COMPLETE then
        // makes start a no-op until restart.
        final int positionCopied = mp.getCurrentPosition();
        synchronized (lock) {
            this.currentPosition = positionCopied;
            this.state = PlayerState.COMPLETE;
        }
        view.handler.post(new ViewUpdateTask(view));
        // Dropping the surface leads, through the view's release task, to onSurfaceDestroy and
        // releasePlayer, which frees the finished player and leaves COMPLETE unchanged.
        this.movieTextureView.releaseSurface();
        // movie complete.
        handler.post(new SurfaceErrorTask(this));
    }

    // can be called during prepareAsync()
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A what of -38 with extra 0 is retried up to three times: errorRetryCount goes 0 to 1, 1
        // to 2 and 2 to 3, and the fourth occurrence falls through to ERROR. Any other code fails
        // at once.
        if (what == -38 && extra == 0 && this.errorRetryCount < 3) {
            // retry
            this.errorRetryCount += 1;
            // releasePlayer maps the state back to a waiting one, so the re-delivered surface
            // builds and prepares a fresh player. For example, PREPARING_FOR_PLAYING becomes
            // WAITING_SURFACE_FOR_PLAYING.
            releasePlayer();
            movieTextureView.deliverSurface();
            return true;
        }
        synchronized (lock) {
            this.state = PlayerState.ERROR;
        }
        this.listener.onError(new AdError(AdErrorType.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, String.format("what: %d, extra: %d, retry: %d", what, extra, this.errorRetryCount), null, null));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final int setupDuration = mp.getDuration();
        final boolean updateVolume;
        final PlayerState afterState;
        synchronized (lock) {
            this.duration = setupDuration;
            // media player prepared
            this.mediaPlayer = mp;
            updateVolume = this.volumeOn;
            switch (this.state) {
                // First-frame path: the player ends up paused at currentPosition, and
                // SurfaceReadyTask tells the listener the movie is ready.
                case RENDERING_FIRST_FRAME: {
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    afterState = this.state;
                    break;
                }
                // Paused before preparation finished: the player is kept, but it is neither seeked
                // nor started.
                case PAUSED_WITHOUT_SURFACE: {
                    return;
                }
                case PREPARING_FOR_PLAYING: {
                    this.state = PlayerState.PLAYING;
                    afterState = this.state;
                    break;
                }
                // The state is left unchanged; the player is seeked and given its volume below,
                // but it is neither started nor reported.
                case WAITING_SURFACE_FOR_FIRST_FRAME: {
                    afterState = this.state;
                    break;
                }
                case INITIALIZED:
                case WAITING_SURFACE_FOR_PLAYING:
                case PLAYING:
                case PAUSED_WITH_MEDIA_PLAYER:
                case COMPLETE:
                case ERROR:
                default: {
                    // something is going wrong.
                    final String message = "Unexpected state for onPrepared(): " + this.state.name();
                    return;
                }
            }
        }
        // Resume point: 0 on a first run, or the offset saved by pause or releasePlayer, such as
        // 12000 after a surface loss while playing at 12000 ms.
        mp.seekTo(currentPosition);
        final float volume = updateVolume ? 1f : 0f;
        // restore the volume
        mp.setVolume(volume, volume);
        if (afterState == PlayerState.PLAYING) {
            mp.start();
            view.startUpdates();
        } else if (afterState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            handler.post(new SurfaceReadyTask(this));
        }
    }

    @Override
    public void setVolume(boolean vol) {
        final MediaPlayer mp;
        synchronized (this.lock) {
            mp = this.mediaPlayer;
            this.volumeOn = vol;
            // volumeOn is saved before this check, so a change made while no player exists still
            // reaches the next player through onPrepared.
            switch (this.state) {
                case PAUSED_WITH_MEDIA_PLAYER:
                case PLAYING: {
                    break;
                }
                default: {
                    // player is not ready.
                    return;
                }
            }
        }
        // player is ready.
        final float volume = vol ? 1f : 0f;
        mp.setVolume(volume, volume);
    }

    public static final String TAG = MediaPlayerController.class.getName();

    public final void releasePlayer() {
        final MediaPlayer mp;
        final PlayerState beforeState;
        // Clearing the field under the lock hands the old player to this call, so no other method
        // reads it from the field while it is reset and released.
        synchronized (lock) {
            mp = mediaPlayer;
            beforeState = this.state;
            mediaPlayer = null;
            // Each state maps to the one that waits for the next surface, keeping whether a first
            // frame, a pause or playback was wanted. INITIALIZED, COMPLETE and ERROR are left as
            // they are.
            switch (beforeState) {
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME: {
                    this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;
                }
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER: {
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                }
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING: {
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (mp == null) {
            return;
        }
        final int pos;
        // Only a playing player has a position not yet saved, because pause and onCompletion store
        // theirs. It must be read before reset and release.
        if (beforeState == PlayerState.PLAYING) {
            pos = mp.getCurrentPosition();
        } else {
            pos = 0;
        }
        // The surface is detached before reset and release, because the view releases that surface
        // after onSurfaceDestroy returns.
        mp.setSurface(null);
        mp.reset();
        mp.release();
        // update the current position
        if (beforeState == PlayerState.PLAYING) {
            synchronized (lock) {
                this.currentPosition = pos;
            }
        }
    }

    @Override
    public void onSurfaceCreate(@NonNull Surface surface) {
        synchronized (lock) {
            // Drops the reference to any previous player; the new one is assigned below, once
            // prepareAsync has been called.
            mediaPlayer = null;

            switch (this.state) {
                case INITIALIZED:
                case COMPLETE:
                case ERROR:
                    // do nothing.
                    return;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME: {
                    this.state = PlayerState.RENDERING_FIRST_FRAME;
                    // continue on the outside of the locks
                    break;
                }
                case PAUSED_WITHOUT_SURFACE: {
                    return;
                }
                // A player existed before this surface, so the pause is only marked as
                // surface-less. No player is built until start asks again.
                case PAUSED_WITH_MEDIA_PLAYER: {
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    return;
                }
                case WAITING_SURFACE_FOR_PLAYING: {
                    this.state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                }
                // A surface arriving while preparing or playing forces PREPARING_FOR_PLAYING, and
                // a fresh player is built below.
                case PREPARING_FOR_PLAYING:
                case PLAYING:{
                    // unexpected. error.
                    final String message = "Unexpected onSurfaceCreate call, source state: " + this.state.name() +  ", destination state: " + PlayerState.PREPARING_FOR_PLAYING.name();
                    this.state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                }
            }
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setSurface(surface);
            // Listeners are set before prepareAsync so that onPrepared, onError and onCompletion
            // reach this controller.
            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            // make the cache readable
            HttpResult<Void> setReadableResult = cache.setReadable(true);
            if (!setReadableResult.isSuccess) {
                // bad cache, treat as error
                mp.release();
                this.listener.onError(new AdError(
                        AdErrorType.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED,
                        null, null, setReadableResult.error));
                return;
            }
            mp.setDataSource(cache.getPath());
            mp.prepareAsync();
            // Stored only after prepareAsync returned, so a failed setup leaves mediaPlayer null.
            synchronized (lock) {
                mediaPlayer = mp;
            }
        } catch (IOException e) {
            // Both data-source and state failures release the unstored player and go to the
            // listener with different error types.
            mp.release();
            this.listener.onError(new AdError(
                    AdErrorType.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION,
                    null, e, null));
        } catch (IllegalStateException e) {
            mp.release();
            this.listener.onError(new AdError(
                    AdErrorType.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION,
                    null, e, null));
        }
    }

    @Override
    public void onSurfaceDestroy() {
        // releasePlayer frees the player but keeps a waiting state, so the next onSurfaceCreate
        // rebuilds it and resumes.
        releasePlayer();
    }
}
