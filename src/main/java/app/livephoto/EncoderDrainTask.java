/*
 * Runs on its own thread and moves encoded output from a MediaCodec into a MediaMuxer until the
 * end-of-stream flag arrives. It adds the track and starts the muxer when the output format is
 * reported, and only writes samples after that. The track index and the started flag live in Ref
 * holders shared with the caller. The latch is counted down exactly once when the loop ends,
 * whether it ends normally or by error.
 */
package app.livephoto;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

/**
 * MediaCodec 输出 Runnable。
 *
 * 在独立线程中排空视频编码器的输出缓冲区，写入 MediaMuxer。
 */
public final class EncoderDrainTask implements Runnable {

    public final MediaCodec             codec;
    public final MediaCodec.BufferInfo  bufferInfo;
    /**
     * Despite its name, this holds the muxer track index returned by addTrack, and every sample
     * write uses it.
     */
    public final Ref.IntRef             progress;    // 使用 Kotlin IntRef
    public final MediaMuxer             muxer;
    public final Ref.BooleanRef         muxerStarted;
    /**
     * Read only on timeouts: while it is true the loop sleeps 10 ms before polling again, and
     * while it is false it polls again at once.
     */
    public final AtomicBoolean          encodingActive;
    public final CountDownLatch         doneLatch;

    public EncoderDrainTask(
            MediaCodec            codec,
            MediaCodec.BufferInfo bufferInfo,
            Ref.IntRef            progress,
            MediaMuxer            muxer,
            Ref.BooleanRef        muxerStarted,
            AtomicBoolean         encodingActive,
            CountDownLatch        doneLatch) {
        this.codec          = codec;
        this.bufferInfo     = bufferInfo;
        this.progress       = progress;
        this.muxer          = muxer;
        this.muxerStarted   = muxerStarted;
        this.encodingActive = encodingActive;
        this.doneLatch      = doneLatch;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // The timeout is in microseconds, so each poll waits up to 10 ms.
                int outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000L);
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!encodingActive.get()) continue;
                    Thread.sleep(10L);
                    continue;
                }
                // The muxer can only add a track and start once the codec reports its final output
                // format, so this must happen before any sample is written.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    progress.element = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted.element = true;
                    Log.d("Mp4FrameGenerator", "Muxer started, track=" + progress.element);
                } else if (outIdx >= 0) {
                    java.nio.ByteBuffer buf = codec.getOutputBuffer(outIdx);
                    // Samples that arrive before the muxer has started, or that are empty, are not
                    // written.
                    if (buf != null && muxerStarted.element && bufferInfo.size > 0) {
                        // Position and limit restrict the buffer to the valid bytes that
                        // bufferInfo describes.
                        buf.position(bufferInfo.offset);
                        buf.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(progress.element, buf, bufferInfo);
                    }
                    // Every dequeued buffer is released, even a skipped one, so the codec can
                    // reuse it.
                    codec.releaseOutputBuffer(outIdx, false);
                    // The end-of-stream flag is checked after the release, so the last buffer is
                    // also returned before the loop ends.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d("Mp4FrameGenerator", "Drain thread received EOS");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Mp4FrameGenerator", "Drain thread error: " + e.getMessage(), e);
        } finally {
            // Counted down in finally, so a thread waiting on the latch is released after end of
            // stream and also after an error.
            doneLatch.countDown();
        }
    }
}
