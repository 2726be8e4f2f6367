/*
 * Checks MediaPlayerController as it plays a fully cached movie file through Robolectric's
 * ShadowMediaPlayer onto a MovieTextureView surface. Each test builds a fresh controller with
 * newPlayer and moves the main looper's clock forward with run. It then checks the listener's
 * recorded calls, the controller state, the shadow MediaPlayer and the MovieView progress bar. The
 * file registered in setUp lasts 1000 ms and takes 50 ms to prepare, and every timing below counts
 * from those two values. The cases covered are play, pause and completion, retries after error
 * -38, a cache file that cannot be made readable, and start or setVolume called before prepare.
 */
package com.elvovia.ad.internal.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.MovieEventListener;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.cache.MovieCache;
import com.elvovia.ad.internal.movie.MediaPlayerController.PlayerState;
import com.elvovia.ad.internal.view.MovieView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullCachePlayerTest {
    // the caller's listener: records what the player tells it.
    static class Events implements MovieEventListener {
        /**
         * Records listener callbacks in the order they arrive, with progress carrying its
         * millisecond value.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Keeps each reported AdError so a test can check its type, message and cause.
         */
        final List<AdError> errors = new ArrayList<>();
        public void onMovieReady(@NonNull PlayerControl p) { calls.add("ready"); }
        public void onSurfaceError(@NonNull PlayerControl p) { calls.add("surfaceError"); }
        public void onProgress(int ms) { calls.add("progress " + ms); }
        public void onError(@NonNull AdError e) { calls.add("error"); errors.add(e); }
    }

    Context context;
    File file;
    MediaInfo info;
    Events events;
    MovieView view;
    MovieTextureView textureView;
    MediaPlayerController player;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        file = new File(context.getCacheDir(), "movie.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only has to exist. The playback itself comes from the MediaInfo registered
            // for its path, while the missing.mp4 test shows what happens when no file exists.
            out.write(new byte[64]);
        }
        // the cached file as the media framework sees it: 1 s long, prepared in 50 ms.
        info = new MediaInfo(1000, 50);
        // The key is the absolute path. The controller must set exactly this path as its data
        // source for the shadow to find the info, and the test checks that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
        newPlayer(file);
    }

    void newPlayer(File movie) {
        events = new Events();
        view = new MovieView(context);
        textureView = new MovieTextureView(context, new AdLogger("test"));
        player = new MediaPlayerController(events, new MovieCache(movie), view, textureView);
        view.player = player;
    }

    // Android's part: the texture view's surface texture becomes available once it is in a window.
    void surfaceAvailable() {
        // Tests have no window, so the listener is called directly with a new texture and a
        // 640x360 size.
        textureView.textureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    void run(long ms) {
        // idleFor moves the main looper's clock forward by the given time and runs everything due,
        // including the shadow MediaPlayer's prepare and playback callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTheCachedMovieOnTheTextureViewSurface() {
        player.prepare();
        // With no surface yet, prepare only marks the surface as pending and tells the listener
        // nothing.
        run(0);
        assertTrue(textureView.surfaceReadyPending);
        assertEquals(Arrays.asList(), events.calls);

        surfaceAvailable();
        // 50 ms is the preparation delay set in setUp, so onMovieReady arrives now.
        run(50);
        assertEquals(Arrays.asList("ready"), events.calls);
        ShadowMediaPlayer mp = shadowOf(player.mediaPlayer);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), mp.getDataSource());
        assertEquals(State.PREPARED, mp.getState());

        player.start();
        run(300);
        assertEquals(State.STARTED, mp.getState());
        // The progress bar's maximum is the 1000 ms duration, and 300 ms of playing moves it to
        // 300.
        assertEquals(1000, view.progressBar.getMax());
        assertEquals(300, view.progressBar.getProgress());

        player.pause();
        run(200);
        // Pausing reports the position once as progress 300. The 200 ms spent paused add no
        // further progress.
        assertEquals(Arrays.asList("ready", "progress 300"), events.calls);
        assertEquals(State.PAUSED, mp.getState());
        assertEquals(300, view.progressBar.getProgress());

        // plays on to the end: the view shows it, the surface is released, onSurfaceError follows.
        player.start();
        // Playing resumes from 300, so 700 ms reach the 1000 ms end.
        run(700);
        assertEquals(Arrays.asList("ready", "progress 300", "surfaceError"), events.calls);
        assertEquals(PlayerState.COMPLETE, player.state);
        assertEquals(1000, view.progressBar.getProgress());
        // At completion the MediaPlayer is released to END and its reference cleared, and the
        // surface is dropped too.
        assertNull(player.mediaPlayer);
        assertEquals(State.END, mp.getState());
        assertNull(textureView.surface);
    }

    @Test
    public void retriesErrorMinus38ThreeTimesThenReportsIt() {
        // Error -38 is scheduled at four media positions, one more than the number of retries the
        // controller makes.
        for (int at : new int[] {200, 400, 600, 800}) {
            info.scheduleErrorAtOffset(at, -38, 0);
        }
        player.prepare();
        surfaceAvailable();
        run(50);
        player.start();
        // The first MediaPlayer is kept so the test can check it was released after the error.
        MediaPlayer first = player.mediaPlayer;

        // at 200 ms: a new MediaPlayer on the same surface resumes from there.
        run(250);
        // 250 ms of play passes the error at 200 ms, which counts as the first retry.
        assertEquals(1, player.errorRetryCount);
        assertEquals(State.END, shadowOf(first).getState());
        assertNotSame(first, player.mediaPlayer);
        assertEquals(PlayerState.PLAYING, player.state);
        // The replacement player resumes from the position where the error struck.
        assertEquals(200, shadowOf(player.mediaPlayer).getCurrentPositionRaw());

        run(500);
        // The errors at 400 and 600 ms use up retries two and three, and the listener hears
        // nothing of them.
        assertEquals(3, player.errorRetryCount);
        assertEquals(Arrays.asList("ready"), events.calls);

        // the fourth is reported.
        run(250);
        // The error at 800 ms is a fourth error after three retries, so it is reported. The
        // message holds what, extra and the retry count.
        assertEquals(Arrays.asList("ready", "error"), events.calls);
        AdError error = events.errors.get(0);
        assertEquals(AdErrorType.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, error.type);
        assertEquals("what: -38, extra: 0, retry: 3", error.message);
        // the player stays in ERROR: restart() does not prepare it again.
        player.restart();
        run(100);
        assertEquals(PlayerState.ERROR, player.state);
        assertEquals(Arrays.asList("ready", "error"), events.calls);
    }

    @Test
    public void reportsACacheThatCannotBeMadeReadable() {
        // The file does not exist, so the cache cannot make it readable.
        newPlayer(new File(context.getCacheDir(), "missing.mp4"));
        player.prepare();
        surfaceAvailable();
        run(100);

        assertEquals(Arrays.asList("error"), events.calls);
        AdError error = events.errors.get(0);
        assertEquals(AdErrorType.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED, error.type);
        // The cache's own failure is kept as the cause of the surface-create error, and no
        // MediaPlayer is left behind.
        assertEquals(AdErrorType.FULL_CACHE_MOVIE_CACHE_SET_READABLE_FAILED, error.cause.type);
        assertNull(player.mediaPlayer);
    }

    @Test
    public void ignoresStartBeforePrepareAndKeepsTheVolume() {
        surfaceAvailable();
        player.start();
        run(100);
        // start before prepare is ignored: the state stays INITIALIZED and no MediaPlayer is made.
        assertEquals(PlayerState.INITIALIZED, player.state);
        assertNull(player.mediaPlayer);
        assertEquals(Arrays.asList(), events.calls);

        // muted before prepare: the MediaPlayer starts muted.
        player.setVolume(false);
        player.prepare();
        run(50);
        assertEquals(Arrays.asList("ready"), events.calls);
        ShadowMediaPlayer mp = shadowOf(player.mediaPlayer);
        assertEquals(0f, mp.getLeftVolume(), 0f);
        assertEquals(0f, mp.getRightVolume(), 0f);

        player.setVolume(true);
        // Unmuting after prepare applies to the live player at once, giving 1 on both channels.
        assertEquals(1f, mp.getLeftVolume(), 0f);
        assertEquals(1f, mp.getRightVolume(), 0f);
    }
}
