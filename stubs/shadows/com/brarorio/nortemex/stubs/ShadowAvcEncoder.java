// Stand-in for the device's hardware AVC (H.264) video encoder, which the host doesn't have. Robolectric
// shadows registered for every run (src/test/resources/robolectric.properties), built on Robolectric's own
// pass-through MediaCodec: the codec list holds one AVC encoder (ByteBuffer YUV420 semi-planar or surface
// input); its buffers are sized for the configured frame at start; a queued ByteBuffer frame is passed
// through as one output sample. createInputSurface gives a Surface; each frame the renderer stand-in
// draws on it (drawFrame) becomes one output sample (its RGBA pixels at the configured size), and
// signalEndOfInputStream queues the end of stream. It compresses nothing, so a muxed file holds these
// samples, not a playable video.
package com.brarorio.nortemex.stubs;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowAvcEncoder extends ShadowMediaCodec {

    public static final String NAME = "c2.standin.avc.encoder";
    /** How long a posted frame or the end of stream waits for a free input buffer. */
    private static final long INPUT_WAIT_US = 5_000_000L;

    /** The encoder behind each Surface that createInputSurface gave. */
    private static final Map<Surface, ShadowAvcEncoder> inputs = Collections.synchronizedMap(new WeakHashMap<>());

    private String canonicalName;
    private boolean surfaceInput;
    private int frames;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        canonicalName = !nameIsType ? name
                : encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name) ? NAME : null;
    }

    @Implementation
    protected String getCanonicalName() {
        return canonicalName;
    }

    /** Sizes every buffer for one configured video frame: RGBA for surface input, else YUV 4:2:0. */
    @Implementation
    protected void native_start() {
        MediaFormat format = getInputFormat();
        int pixels = format.containsKey(MediaFormat.KEY_WIDTH)
                ? format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        int size = surfaceInput ? pixels * 4 : pixels * 3 / 2;
        for (String field : new String[]{"inputBuffers", "outputBuffers"}) {
            ByteBuffer[] buffers = ReflectionHelpers.getField(this, field);
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i].capacity() < size) {
                    buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
                }
            }
        }
        frames = 0;
        super.native_start();
    }

    @Implementation
    protected Surface createInputSurface() {
        surfaceInput = true;
        Surface surface = new Surface(new SurfaceTexture(false));
        inputs.put(surface, this);
        return surface;
    }

    /** A frame drawn on surface: queued to its encoder at the configured size; other surfaces show nothing. */
    public static void drawFrame(Surface surface, Bitmap frame) {
        ShadowAvcEncoder encoder = inputs.get(surface);
        if (encoder != null) {
            MediaFormat format = encoder.getInputFormat();
            encoder.queue(Bitmap.createScaledBitmap(frame, format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT), true), 0);
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(null, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** One input buffer holding the frame's pixels (none for the end of stream), timed by the frame rate. */
    private void queue(Bitmap pixels, int flags) {
        int index = native_dequeueInputBuffer(INPUT_WAIT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        if (pixels != null) {
            pixels.copyPixelsToBuffer(input);
        }
        MediaFormat format = getInputFormat();
        int fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        native_queueInputBuffer(index, 0, input.position(), frames * 1_000_000L / Math.max(1, fps), flags);
        if (pixels != null) {
            frames++;
        }
    }

    /** The encoder in the codec list, ahead of any a test adds. */
    @Implements(MediaCodecList.class)
    public static class CodecList extends ShadowMediaCodecList {

        @Implementation
        protected static int native_getCodecCount() {
            return 1 + ShadowMediaCodecList.native_getCodecCount();
        }

        @Implementation
        protected static MediaCodecInfo getNewCodecInfoAt(int index) {
            if (index > 0) {
                return ShadowMediaCodecList.getNewCodecInfoAt(index - 1);
            }
            return MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setIsVendor(true)
                    .setIsHardwareAccelerated(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 4096))
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .build())
                    .build();
        }

        @Implementation
        protected static int findCodecByName(String name) {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getName().equals(name)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
