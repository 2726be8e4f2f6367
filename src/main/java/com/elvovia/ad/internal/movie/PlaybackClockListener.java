/*
 * Handles one playback clock tick for a MoviePlayer playing from a PartialCache, and acts only in
 * the PLAYING state. It first reports the position, and switches to COMPLETE or STALL with
 * notifications when playback ends or the buffer runs short. Otherwise it records the position,
 * trims buffered audio chunks, hands decoded audio due within one second to AudioOutput, renders
 * the latest due video frame, trims submitted video chunks and releases the renderer at the end of
 * the stream. The steps share the PartialCache's buffers and decoder states, so their order
 * matters.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaFormat;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioBuffer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioController;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioOutput;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioWriteTask;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutputBuffer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoFrameState;
import com.elvovia.ad.internal.movie.partialcache.video.VideoSampleRenderer;
import com.elvovia.ad.internal.view.MovieView;
import com.elvovia.ad.internal.view.ViewStallTask;
import com.elvovia.ad.internal.view.ViewUpdateTask;

public class PlaybackClockListener implements MessageHandler {
    public final MoviePlayer player;
    /**
     * The clock position in microseconds, compared with chunk and sample times.
     */
    public final long position;
    public PlaybackClockListener(MoviePlayer player, long position) {
        this.player = player;
        this.position = position;
    }
    @Override
    public void handle(Object sender) {
        // The sender must be a PartialCache; the cast fails otherwise.
        PartialCache partialCache = (PartialCache) sender;
        if (player.state != MoviePlayer.PlaybackState.PLAYING) {
            // unexpected
            player.logger.onUnexpectedCallback(String.format("onClockUpdate unexpected state: %s",
                    player.state));
            return;
        }
        // The reported value is the clock position plus the player's playbackOffset, and it is
        // sent even on a tick that completes or stalls.
        player.updatePosition(position + player.playbackOffset);
        // Completion is tested before the buffer, so running out of data at the very end is not
        // reported as a stall.
        if (MoviePlayer.isComplete(player, position)) {
            player.state = MoviePlayer.PlaybackState.COMPLETE;
            player.onStateChanged();
            player.audioController.onPlaybackStateChanged(partialCache);
            player.videoDecoder.onPlaybackStateChanged(partialCache);
            MovieView movieView = player.movieView;
            movieView.handler.post(new ViewUpdateTask(movieView));
            player.handler.post(new PlaybackCompleteTask(player));
            return;
        }
        if (!MoviePlayer.hasEnoughBuffer(player, position)) {
            player.state = MoviePlayer.PlaybackState.STALL;
            player.onStateChanged();
            player.audioController.onPlaybackStateChanged(partialCache);
            player.videoDecoder.onPlaybackStateChanged(partialCache);
            MovieView movieView = player.movieView;
            movieView.handler.post(new ViewStallTask(movieView));
            player.handler.post(new PlaybackStallTask(player));
            return;
        }
        // Recorded only when playback continues, because completing and stalling ticks return
        // before this.
        partialCache.positionUs = position;

        AudioController audioController = player.audioController;
        if (audioController.state != AudioController.AudioControllerState.INIT_SOUND_TRACK_LESS) {
            // find the chunk for the timestamp.
            AudioBuffer audioBuffer = partialCache.audioBuffer;
            // chunkIndex ends as the index of the first chunk at or after position, or as the list
            // size if there is none.
            int chunkIndex = 0;
            for (CacheChunk chunk : audioBuffer.chunks) {
                if (chunk.timeUs >= position) {
                    // found a chunk for this timestamp.
                    break;
                }
                chunkIndex += 1;
            }
            // Example: chunk times 0, 100, 200 and 300 with position 250 give index 3. The
            // pre-decrement loop removes chunkIndex minus one chunks, here 0 and 100, leaving 200,
            // which may be sounding, and 300. An index of 0 or 1 removes nothing.
            if (chunkIndex != audioBuffer.chunks.size()) {
                // this chunk could be in the middle of playing, keep one chunk before it.
                while (--chunkIndex > 0) {
                    // remove older chunks
                    audioBuffer.chunks.pollFirst();
                }
            } else {
                // the last chunk is before this.
                chunkIndex = 0;
                for (CacheChunk chunk : audioBuffer.backChunks) {
                    if (chunk.timeUs >= position) {
                        break;
                    }
                    chunkIndex += 1;
                }
                // The same search runs over backChunks. Example: backChunks 400, 500 and 600 at
                // position 550 give index 2, so chunks is cleared and only 400 is dropped, keeping
                // 500 and 600.
                if (chunkIndex == audioBuffer.backChunks.size()) {
                    // all chunks are before this. release all.
                    audioBuffer.chunks.clear();
                    audioBuffer.backChunks.clear();
                } else if (chunkIndex == 0) {
                    // the first chunk on the backChunk list is after this.
                    while (audioBuffer.chunks.size() > 1) {
                        // leave only 1 chunk
                        audioBuffer.chunks.pollFirst();
                    }
                } else {
                    // some chunks on the backChunk list is before, others are after.
                    audioBuffer.chunks.clear();
                    while (--chunkIndex > 0) {
                        audioBuffer.backChunks.pollFirst();
                    }
                }
            }
        }

        if (audioController.state == AudioController.AudioControllerState.PLAYING_ENABLED) {
            AudioDecoder audioDecoder = partialCache.audioDecoder;
            if (audioDecoder.state == AudioDecoder.DecoderState.READY || audioDecoder.state == AudioDecoder.DecoderState.PLAYING) {
                audioDecoder.state = AudioDecoder.DecoderState.PLAYING;
                // Decoded audio up to one second ahead of the clock is released. At 2_000_000,
                // items stamped below 3_000_000 go out, and the first later item stops the loop.
                audioDecoder.readyTimeUs = position + 1_000_000;
                while (!audioDecoder.pendingItems.isEmpty()) {
                    // is the data ready? verify using timestamp.
                    AudioDecoder.DecodedItem item
                            = audioDecoder.pendingItems.peekFirst();
                    // A format change gets timestamp -1, so it is always due and is applied in
                    // order with the audio around it.
                    long timestamp =
                        item.type == AudioDecoder.DecodedItemType.OUTPUT_FORMAT_CHANGE
                                ? -1 : item.buffer.bufferInfo.presentationTimeUs;
                    if (timestamp < audioDecoder.readyTimeUs) {
                        item = audioDecoder.pendingItems.pollFirst();
                        if (item.type == AudioDecoder.DecodedItemType.OUTPUT_FORMAT_CHANGE) {
                            MediaFormat format = item.format;
                            ((AudioOutput) audioDecoder.outputListener).onFormatChanged(format);
                        } else {
                            byte[] bytes = audioDecoder.copyBytes(item.buffer);
                            AudioOutput output = (AudioOutput) audioDecoder.outputListener;
                            // Writes are posted to the output's own handler in the order the items
                            // were dequeued.
                            output.handler.post(new AudioWriteTask(output, bytes));
                        }
                    } else {
                        // data is not ready.
                        break;
                    }
                }
            }
        }

        // also update video decoder
        VideoSampleRenderer videoRenderer = partialCache.renderer;
        if (videoRenderer != null) {
            VideoFrameState frameState = partialCache.frameState;
            // True once the stream has ended and the clock has passed its last sample; the
            // renderer is then released after trimming.
            boolean reachedEnd = frameState.endOfStream && position > frameState.lastSampleTimeUs;
            if (videoRenderer.state == VideoSampleRenderer.RendererState.READY
                    || videoRenderer.state == VideoSampleRenderer.RendererState.PLAYING) {
                videoRenderer.state = VideoSampleRenderer.RendererState.PLAYING;
                // The video ready time follows the clock exactly, unlike audio's one-second lead.
                videoRenderer.readyTimeUs = position;
                if (videoRenderer.hasSampleBefore(position)) {
                    // drop every due frame but the last one, which is rendered.
                    CodecOutputBuffer buffer;
                    // Each pass polls the head and then checks what remains, so the buffer polled
                    // when no earlier sample is left is the one rendered with true.
                    while (true) {
                        buffer = videoRenderer.pendingSamples.pollFirst();
                        if (!videoRenderer.hasSampleBefore(position)) {
                            break;
                        }
                        videoRenderer.codec.releaseOutputBuffer(buffer, false);
                    }
                    videoRenderer.codec.releaseOutputBuffer(buffer, true);
                }
            }
            frameState = partialCache.frameState;
            long trimTimeUs = frameState.trimTimeUs;
            // Comparing with trimmedTimeUs makes each new trim point apply once, and only after
            // the clock has reached it.
            if (trimTimeUs != frameState.trimmedTimeUs && trimTimeUs <= position) {
                // discard samples before the trim point once it has been reached.
                while (!frameState.submittedChunks.isEmpty() && frameState.submittedChunks.peekFirst().timeUs < frameState.trimTimeUs) {
                    frameState.submittedChunks.pollFirst();
                }
                frameState.trimmedTimeUs = frameState.trimTimeUs;
            }
            // The renderer is released and cleared, so later ticks skip the video step.
            if (reachedEnd) {
                VideoSampleRenderer renderer = partialCache.renderer;
                if (renderer != null) {
                    renderer.release();
                    partialCache.renderer = null;
                }
            }
        }
    }
}
