/*
 * Starts and stops the hardware video decoder for one partial cache and hands the per-frame work
 * to the cache's VideoSampleRenderer. startDecoder first puts back any chunks that were handed to
 * an earlier codec. Only while the renderer is INIT does it also create a MediaCodec for the
 * track's MIME type and wrap it in an async or sync codec renderer on the renderer's looper.
 * onPlaybackStateChanged and release bring that renderer back down. Errors reach the host
 * MoviePlayer as events posted to the front of its handler queue.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.PlayerErrorEvent;
import com.elvovia.ad.internal.movie.PlayerEventTask;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncCodecRenderer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.SyncCodecRenderer;

/**
 * ビデオのデコードを管理するクラスです。
 * デコード結果は startDecoder の引数の surface にレンダリングされます。デコード結果を取り出すことは出来ません。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder implements VideoSampleRenderer.RendererCallback {
    /**
     * Bound to the looper given at construction; the renderer posts its first-frame notification
     * through this handler.
     */
    @NonNull
    public final Handler handler;
    @NonNull
    public final PartialCache partialCache;
    @NonNull
    public final PlayerHost host;

    public interface PlayerHost{
    }

    public VideoDecoder(@NonNull Looper looper, @NonNull PartialCache partialCache,
                        @NonNull PlayerHost host) {
        String name = VideoDecoder.class.getName() + System.identityHashCode(this);
        this.handler = new Handler(looper);
        this.partialCache = partialCache;
        this.host = host;
    }

    /** デコードを開始します。 */
    public void startDecoder(@NonNull PartialCache p, @NonNull Surface s) {
        VideoFrameState videoFrameState = p.frameState;

        // 無駄になった chunk を戻す
        while (!videoFrameState.submittedChunks.isEmpty()) {
            // Taking from the tail and adding at the head keeps the original order. For example,
            // submitted [a, b, c] and pending [d] become pending [a, b, c, d], so the next codec
            // resends every chunk starting from the oldest.
            CacheChunk chunk = videoFrameState.submittedChunks.pollLast();
            videoFrameState.pendingChunks.addFirst(chunk);
        }

        final VideoSampleRenderer r = p.renderer;
        final long ts = p.positionUs;
        // Only an INIT renderer gets a new codec; in any other state this call just requeues
        // chunks.
        if (r.state == VideoSampleRenderer.RendererState.INIT) {
            // The state is set before the codec exists, so the input and output callbacks already
            // find the renderer out of INIT once the codec starts.
            r.state = VideoSampleRenderer.RendererState.FIRST_FRAME_RENDERING;
            MediaCodec codec;
            try {
                String mime = r.format.getString(MediaFormat.KEY_MIME);
                codec = MediaCodec.createDecoderByType(mime);
            } catch (Exception e) {
                // The player is reached through renderer host, then decoder host; both casts must
                // hold.
                MoviePlayer player = (MoviePlayer) ((VideoDecoder) r.host).host;
                AdError error = new AdError(
                        AdErrorType.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                        null, e, null);
                PlayerErrorEvent event = new PlayerErrorEvent(player, error);
                player.handler.postAtFrontOfQueue(new PlayerEventTask(player, event));
                return;
            }
            // API 21 and later use the callback-driven AsyncCodecRenderer and older versions use
            // SyncCodecRenderer; both run on the renderer's looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                r.codec = new AsyncCodecRenderer(
                        codec, r, r.handler.getLooper());
            } else {
                r.codec = new SyncCodecRenderer(
                        codec, r, r.handler.getLooper());
            }
            // Decoded frames earlier than the current position are dropped without rendering until
            // one at or after this time is shown.
            r.firstFrameTimeUs = ts;
            r.codec.start(r.format, s);
        }
    }

    /** 再生状態の変化を反映します。PLAYING でなくなればレンダリングを止め、COMPLETE ならレンダラーを解放します。 */
    public void onPlaybackStateChanged(@NonNull PartialCache p) {
        final VideoSampleRenderer r = p.renderer;
        final MoviePlayer.PlaybackState s = ((MoviePlayer) host).state;
        if (r == null) {
            return;
        } else if (s == MoviePlayer.PlaybackState.COMPLETE) {
            // Returns the renderer to INIT, or to ERROR_RELEASED after an error, so a later
            // startDecoder can build a fresh codec.
            r.release();
        } else if (s != MoviePlayer.PlaybackState.PLAYING
                && r.state == VideoSampleRenderer.RendererState.PLAYING) {
            // Leaving PLAYING only moves the renderer down to READY; its codec and held frames are
            // kept.
            r.state = VideoSampleRenderer.RendererState.READY;
        }
    }

    /** レンダラーを解放します。 */
    public void release(@NonNull PartialCache p) {
        final VideoSampleRenderer r = p.renderer;
        if (r != null) {
            r.release();
        }
    }
}
