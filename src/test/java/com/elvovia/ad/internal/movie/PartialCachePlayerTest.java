package com.elvovia.ad.internal.movie;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.MovieEventListener;
import com.elvovia.ad.device.ShadowDeviceMediaCodec;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.movie.MoviePlayer.PlaybackState;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioController.AudioControllerState;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutputBuffer;
import com.elvovia.ad.internal.view.MovieView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shadow makes creating a decoder fail for a type no decoder was added for;
 * errorsReachTheListener relies on this with "video/x-none".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaCodec.class)
public class PartialCachePlayerTest {
    static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Listener callbacks are recorded in order as text, so the tests compare whole lists and catch
     * both extra events and wrong order.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Each input the AVC decoder got, as Arrays.toString text, to check the length prefix rewrite
     * byte by byte.
     */
    final List<String> videoInputs = new ArrayList<>();
    // the time (100 ms) of each chunk the audio track got
    final List<Integer> audioOut = new ArrayList<>();
    PartialCache cache;
    MovieTextureView textureView;
    MoviePlayer player;

    @Before
    public void setUp() {
        // the device's decoders: they pass the data through
        CodecConfig.Codec copy = (in, out) -> out.put(in);
        // Buffers of 1024 bytes hold the 6 byte video and 400 byte audio chunks that fill writes.
        ShadowMediaCodec.addDecoder(AVC, new CodecConfig(1024, 1024, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            // Reading from a duplicate leaves the position of in where it was, so out.put(in)
            // below still copies the whole input.
            in.duplicate().get(b);
            videoInputs.add(Arrays.toString(b));
            out.put(in);
        }));
        ShadowMediaCodec.addDecoder(AAC, new CodecConfig(1024, 1024, copy));
        // Only byte 0 is kept, because fill writes the chunk's time there; this assumes each write
        // starts at a chunk's first byte.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioOut.add((int) data[0]));
    }

    void newPlayer(String videoType, boolean sound) {
        Context context = RuntimeEnvironment.getApplication();
        cache = new PartialCache(MediaFormat.createVideoFormat(videoType, 16, 16),
                sound ? MediaFormat.createAudioFormat(AAC, 44100, 2) : null, 1_000_000);
        MovieView view = new MovieView(context);
        textureView = new MovieTextureView(context, new AdLogger("test"));
        MovieEventListener listener = new MovieEventListener() {
            public void onMovieReady(PlayerControl p) { events.add("ready"); }
            public void onSurfaceError(PlayerControl p) { events.add("surface error"); }
            public void onProgress(int ms) { events.add("progress " + ms); }
            public void onError(AdError e) { events.add(e.type + (e.cause == null ? "" : " " + e.cause.type)); }
        };
        player = new MoviePlayer(listener, cache, view, textureView, getMainLooper(), new AdLogger("test"));
        view.player = player;
    }

    // a chunk each 100 ms, key frames at 0 and 500 ms; a NAL unit of 2 bytes per video chunk; each chunk ends
    // (video) or starts (audio) with its time in 100 ms
    void fill(int fromMs, int toMs) {
        for (int ms = fromMs; ms < toMs; ms += 100) {
            // At 300 ms the chunk is {0, 0, 0, 2, 7, 3} at 300_000 µs with flag 0; only 0 and 500
            // get flag 1. ms / 100 must stay below 128, or the byte reads back negative.
            cache.addVideo(new CacheChunk(new byte[]{0, 0, 0, 2, 7, (byte) (ms / 100)}, 0, 6, ms * 1000L, ms % 500 == 0 ? 1 : 0));
            if (cache.audioFormat != null) {
                byte[] audio = new byte[400];
                audio[0] = (byte) (ms / 100);
                // Only byte 0 is set; the other 399 bytes stay zero.
                cache.addAudio(new CacheChunk(audio, 0, 400, ms * 1000L, 0));
            }
        }
    }

    // the host hands in the surface of its texture view
    void prepare() {
        // The player is prepared before the surface exists; idling the looper then runs the posted
        // work, and that is what reaches READY.
        player.prepare();
        textureView.onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 16);
        shadowOf(getMainLooper()).idle();
    }

    void play(int ms) {
        // Advances the looper's clock by ms and runs everything that falls due in that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    List<Long> pendingMs() {
        List<Long> list = new ArrayList<>();
        // Decoded frames waiting to be shown, as their times in ms.
        for (CodecOutputBuffer b : cache.renderer.pendingSamples) {
            list.add(b.bufferInfo.presentationTimeUs / 1000);
        }
        return list;
    }

    @Test
    public void playsFromTheCacheToComplete() {
        newPlayer(AVC, true);
        fill(0, 1000);
        cache.endOfStream();
        prepare();
        assertEquals(List.of("ready"), events);
        assertEquals(PlaybackState.READY, player.state);
        // the frame at 0 is shown; the codec (one buffer in flight) decodes the next one as each is released
        assertEquals(List.of(100L), pendingMs());

        player.start();
        // At about 450 ms the frame at 400 is shown, and the next decoded frame waits.
        play(450);
        assertEquals(List.of(500L), pendingMs());
        assertEquals(0L, cache.frameState.submittedChunks.peekFirst().timeUs);
        // past the last queued key frame the chunks sent before it are trimmed
        play(100);
        assertEquals(500_000L, cache.frameState.submittedChunks.peekFirst().timeUs);

        // This runs past the end at 1000 ms, so completion and the renderer release have happened
        // by the asserts.
        play(600);
        assertEquals(PlaybackState.COMPLETE, player.state);
        // the completion is told through onSurfaceError, after the final position
        assertEquals(List.of("ready", "progress 1000", "surface error"), events);
        assertNull(cache.renderer);
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), audioOut);
        // each chunk reached the codec once, its length prefix turned into a start code
        assertEquals(10, videoInputs.size());
        for (int i = 0; i < 10; i++) {
            assertEquals("[0, 0, 0, 1, 7, " + i + "]", videoInputs.get(i));
        }
    }

    @Test
    public void restartPlaysWhatTheCacheHoldsButNotAfterComplete() {
        newPlayer(AVC, true);
        fill(0, 1000);
        cache.endOfStream();
        prepare();
        player.start();
        play(400);
        // A restart mid-play goes back to READY and tells "ready" again; only the second start
        // plays on.
        player.restart();
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaybackState.READY, player.state);
        player.start();
        play(1100);
        assertEquals(PlaybackState.COMPLETE, player.state);
        // After COMPLETE a restart changes nothing and tells no event.
        player.restart();
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaybackState.COMPLETE, player.state);
        assertEquals(List.of("ready", "ready", "progress 1000", "surface error"), events);
    }

    @Test
    public void decoderRestartsResumeFromTheKeyFrameAndThePosition() {
        newPlayer(AVC, true);
        fill(0, 1000);
        cache.endOfStream();
        prepare();
        player.start();
        play(650);
        // a recreated surface gets the video again from the key frame at 500 ms, not from frame 0
        videoInputs.clear();
        // This destroys the surface and hands in a new one, the way the host does when its texture
        // view is recreated.
        textureView.onSurfaceTextureDestroyed(textureView.surfaceTexture);
        textureView.onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 16);
        shadowOf(getMainLooper()).idle();
        assertEquals("[0, 0, 0, 1, 7, 5]", videoInputs.get(0));

        // stopped and started again, the audio resumes with the chunk playing at the position
        audioOut.clear();
        player.stop();
        shadowOf(getMainLooper()).idle();
        player.prepare();
        shadowOf(getMainLooper()).idle();
        player.start();
        play(500);
        assertEquals(PlaybackState.COMPLETE, player.state);
        // The chunk at 600 ms holds the position of about 650 ms, so chunks 0 to 5 are not played
        // again.
        assertEquals(List.of(6, 7, 8, 9), audioOut);
    }

    @Test
    public void stallsWhenTheCacheRunsShortAndPlaysOnWhenFilled() {
        newPlayer(AVC, false);
        // Without an audio format the controller takes the track-less state, so no data reaches
        // the audio track (see the last assert).
        assertEquals(AudioControllerState.INIT_SOUND_TRACK_LESS, player.audioController.state);
        fill(0, 500);
        prepare();
        player.start();
        // 400 ms cached and 300 ms wanted ahead: it stalls past 100 ms, and stays
        play(500);
        assertEquals(PlaybackState.STALL, player.state);
        assertEquals(List.of("ready", "progress 120"), events);
        assertEquals(List.of(100L), pendingMs());

        // Adding the rest and ending the stream is enough to leave STALL; the test makes no other
        // call to the player.
        fill(500, 1000);
        cache.endOfStream();
        play(1000);
        assertEquals(PlaybackState.COMPLETE, player.state);
        assertEquals(List.of("ready", "progress 120", "progress 1000", "surface error"), events);
        assertTrue(audioOut.isEmpty());
    }

    @Test
    public void errorsReachTheListener() {
        // the device has no decoder for the type
        newPlayer("video/x-none", true);
        fill(0, 1000);
        prepare();
        assertEquals(List.of("VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED"), events);
        assertEquals(PlaybackState.ERROR, player.state);

        // a NAL length running past the chunk's data cannot be converted
        events.clear();
        // This replaces the cache, view and player, but events is shared, so it was cleared above.
        newPlayer(AVC, false);
        // The prefix asks for 9 bytes after the 4 length bytes, 13 in all, but the chunk has 5.
        cache.addVideo(new CacheChunk(new byte[]{0, 0, 0, 9, 7}, 0, 5, 0, 1));
        prepare();
        // The error type and then its cause's type, joined as onError writes them.
        assertEquals(List.of("VIDEO_SAMPLE_BUFFER_RENDERER_ON_ERROR VIDEO_SAMPLE_BUFFER_RENDERER_QUEUE_INPUT_BUFFER"), events);
        assertEquals(PlaybackState.ERROR, player.state);
    }
}
