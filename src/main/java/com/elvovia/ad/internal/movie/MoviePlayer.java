package com.elvovia.ad.internal.movie;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.MovieEventListener;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioController;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioOutput;
import com.elvovia.ad.internal.movie.partialcache.video.DecodeTask;
import com.elvovia.ad.internal.movie.partialcache.video.VideoDecoder;
import com.elvovia.ad.internal.movie.partialcache.video.VideoSampleRenderer;
import com.elvovia.ad.internal.view.MovieView;

// plays a partial-cache movie while it is being cached: a clock on the main looper posts the
// position to the decoders (PlaybackClockListener), which render the due frame and hand out the due audio.
public class MoviePlayer implements PlayerControl, VideoDecoder.PlayerHost, MovieTextureView.SurfaceCallback {
    // the clock ticks this often while playing or stalled.
    public static final long CLOCK_INTERVAL_MS = 20;
    // playback stalls unless the cache holds this much beyond the position (or the end of the movie).
    public static final long BUFFER_AHEAD_US = 300_000;

    /**
     * The clock ticks only in PLAYING and STALL. INIT and ERROR release the video decoder, and
     * every other state passes on to the decoders.
     */
    public enum PlaybackState {
        INIT, PREPARING, READY, PLAYING, PAUSED, STALL, COMPLETE, ERROR
    }

    @NonNull public final MovieEventListener listener;
    @NonNull public final PartialCache partialCache;
    @NonNull public final MovieView movieView;
    @NonNull public final MovieTextureView textureView;
    @NonNull public final AdLogger logger;
    // player events and the clock; main looper.
    @NonNull public final Handler handler;
    @NonNull public final VideoDecoder videoDecoder;
    @NonNull public final AudioController audioController;
    /**
     * Written on the main looper and read on the decoder looper, hence volatile.
     */
    @NonNull public volatile PlaybackState state;
    // movie time (us) of the cache's time 0.
    public long playbackOffset;
    // movie time (us) the clock last reached.
    public volatile long positionUs;
    // the clock runs from clockStartUs (cache time) at clockStartMs (uptime).
    public volatile long clockStartUs;
    /**
     * Uptime, so setting the wall clock never moves the playback position.
     */
    public long clockStartMs;

    // one tick: post the position to the decoders; after a stall, play on once enough is cached.
    @NonNull public final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.STALL) {
                // A stall is measured from clockStartUs, the cache time where the clock stopped.
                // play() then restarts the clock from positionUs.
                if (hasEnoughBuffer(MoviePlayer.this, clockStartUs)) {
                    play();
                } else {
                    handler.postDelayed(this, CLOCK_INTERVAL_MS);
                }
                return;
            }
            // The state may have changed since this tick was posted. Any state other than PLAYING
            // ends the ticks.
            if (state != PlaybackState.PLAYING) {
                return;
            }
            // Example: clockStartUs 2_000_000 and 40 ms since clockStartMs give 2_040_000 us of
            // cache time. Uptime does not advance in deep sleep.
            long us = clockStartUs + (SystemClock.uptimeMillis() - clockStartMs) * 1000;
            // The due frame and audio are worked out on the decoder looper, never on the main one.
            videoDecoder.handler.post(new DecodeTask(videoDecoder, new PlaybackClockListener(MoviePlayer.this, us)));
            handler.postDelayed(this, CLOCK_INTERVAL_MS);
        }
    };

    // brings the decoders to the player's state, on their looper.
    @NonNull public final Runnable decoderStateTask = new Runnable() {
        @Override
        public void run() {
            // Audio follows every state change, while video is released in INIT and ERROR.
            audioController.onPlaybackStateChanged(partialCache);
            if (state == PlaybackState.INIT || state == PlaybackState.ERROR) {
                videoDecoder.release(partialCache);
            } else {
                videoDecoder.onPlaybackStateChanged(partialCache);
            }
        }
    };

    // the movie ends at the cache's duration.
    public static boolean isComplete(@NonNull MoviePlayer player, long positionUs) {
        // durationUs counts from the cache's time 0 (getDuration adds playbackOffset), so
        // positionUs here is in cache time.
        return positionUs >= player.partialCache.durationUs;
    }

    // the cache holds video (and audio) BUFFER_AHEAD_US beyond the position, or all of the movie.
    public static boolean hasEnoughBuffer(@NonNull MoviePlayer player, long positionUs) {
        PartialCache cache = player.partialCache;
        // Example: at 1_000_000 us the cache must hold video up to 1_300_000 us. Audio must reach
        // that far too, unless there is no sound track.
        long aheadUs = positionUs + BUFFER_AHEAD_US;
        return cache.frameState.endOfStream || (cache.frameState.lastSampleTimeUs >= aheadUs
                && (player.audioController.state == AudioController.AudioControllerState.INIT_SOUND_TRACK_LESS
                || cache.lastAudioTimeUs >= aheadUs));
    }

    public void updatePosition(long positionUs) {
        this.positionUs = positionUs;
    }

    // the clock listener left PLAYING (STALL or COMPLETE): the clock stays where it stopped.
    public void onStateChanged() {
        this.clockStartUs = this.positionUs - this.playbackOffset;
        logger.log("partial cache player " + state + " at " + positionUs + "us");
    }

    // start the clock from the current position.
    public void play() {
        state = PlaybackState.PLAYING;
        // The clock restarts where it stood. Example: positionUs 5_000_000 with playbackOffset
        // 2_000_000 resumes at cache time 3_000_000.
        clockStartUs = positionUs - playbackOffset;
        clockStartMs = SystemClock.uptimeMillis();
        // Removed first, so a repeated play() never runs two clocks at once.
        handler.removeCallbacks(clock);
        handler.post(clock);
        // The decoders learn the new state on their own looper, after any state task posted
        // earlier.
        videoDecoder.handler.post(decoderStateTask);
        movieView.startUpdates();
    }

    // stop the clock and the decoders' playback in the given state.
    public void halt(@NonNull PlaybackState newState) {
        state = newState;
        // Frozen at the last position, so a later play() or stall check starts from here.
        clockStartUs = positionUs - playbackOffset;
        handler.removeCallbacks(clock);
        videoDecoder.handler.post(decoderStateTask);
        movieView.stopUpdates();
    }

    @Override
    public int getDuration() {
        // Example: an offset of 2_000_000 us and a 13_000_000 us cache give 15_000 ms.
        return (int) ((playbackOffset + partialCache.durationUs) / 1000);
    }

    @Override
    public int getPosition() {
        return (int) (positionUs / 1000);
    }

    // the first frame is rendered on a surface; onMovieReady follows.
    @Override
    public void prepare() {
        // Only from INIT: prepare() while preparing or playing does nothing.
        if (state != PlaybackState.INIT) {
            return;
        }
        state = PlaybackState.PREPARING;
        // the decoderStateTask of a stop() or restart() just before sees PREPARING: release the decoders here,
        // so that the surface starts them again.
        videoDecoder.handler.post(new Runnable() {
            @Override
            public void run() {
                videoDecoder.release(partialCache);
                AudioDecoder audioDecoder = partialCache.audioDecoder;
                if (audioDecoder != null) {
                    audioDecoder.release();
                }
            }
        });
        // onSurfaceCreate then starts the decoders, because the state is no longer INIT.
        textureView.deliverSurface();
    }

    @Override
    public void start() {
        // Only READY (first frame shown) or PAUSED starts the clock; a stall plays on by itself.
        if (state == PlaybackState.READY || state == PlaybackState.PAUSED) {
            play();
        }
    }

    @Override
    public void stop() {
        // stop() keeps positionUs; only restart() rewinds.
        halt(PlaybackState.INIT);
    }

    @Override
    public void pause() {
        if (state == PlaybackState.PLAYING || state == PlaybackState.STALL) {
            halt(PlaybackState.PAUSED);
            // Reported after halt, so the listener gets the frozen position.
            listener.onProgress(getPosition());
        }
    }

    @Override
    public void restart() {
        // a completed movie has released its renderer and trimmed what it played: it can't play again.
        if (state == PlaybackState.ERROR || state == PlaybackState.COMPLETE) {
            return;
        }
        // Back to INIT first, because prepare() only runs from INIT.
        halt(PlaybackState.INIT);
        // Cache time 0 is movie time playbackOffset.
        positionUs = playbackOffset;
        partialCache.positionUs = 0;
        prepare();
    }

    @Override
    public void setVolume(boolean vol) {
        audioController.setVolume(vol);
    }

    // start the decoders on the surface (again after the surface was recreated).
    @Override
    public void onSurfaceCreate(@NonNull final Surface surface) {
        // No decoders start before prepare() or after COMPLETE or ERROR.
        if (state == PlaybackState.INIT || state == PlaybackState.COMPLETE || state == PlaybackState.ERROR) {
            return;
        }
        videoDecoder.handler.post(new Runnable() {
            @Override
            public void run() {
                if (partialCache.renderer != null) {
                    videoDecoder.startDecoder(partialCache, surface);
                }
                AudioDecoder audioDecoder = partialCache.audioDecoder;
                if (audioDecoder != null) {
                    audioDecoder.start();
                }
            }
        });
    }

    // the video stops with its surface; the next surface restarts it.
    @Override
    public void onSurfaceDestroy() {
        videoDecoder.handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the decoder looper, after any start posted before it.
                videoDecoder.release(partialCache);
            }
        });
        textureView.deliverSurface();
    }

    public MoviePlayer(@NonNull MovieEventListener listener, @NonNull PartialCache partialCache,
                       @NonNull MovieView movieView, @NonNull MovieTextureView textureView,
                       @NonNull Looper decoderLooper, @NonNull AdLogger logger) {
        this.listener = listener;
        this.partialCache = partialCache;
        this.movieView = movieView;
        this.textureView = textureView;
        this.logger = logger;
        // The main looper carries the clock, the player events and the surface callbacks, in one
        // order.
        this.handler = new Handler(Looper.getMainLooper());
        this.videoDecoder = new VideoDecoder(decoderLooper, partialCache, this);
        // The renderer and audio decoder post to the decoder looper, the same thread as the video
        // decoder.
        partialCache.renderer = new VideoSampleRenderer(partialCache.videoFormat, videoDecoder.handler, videoDecoder);
        AudioOutput output = null;
        // Without an audio format, no AudioOutput is made and AudioController gets null.
        if (partialCache.audioFormat != null) {
            output = new AudioOutput(videoDecoder.handler);
            partialCache.audioDecoder = new AudioDecoder(partialCache.audioFormat, partialCache.audioBuffer,
                    videoDecoder.handler, output, this);
        }
        this.audioController = new AudioController(this, output);
        this.state = PlaybackState.INIT;
        textureView.setCallback(this, this.handler);
    }
}
