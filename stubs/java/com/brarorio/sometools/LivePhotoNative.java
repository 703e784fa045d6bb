// Stand-in for the maker's native live-photo encoder (com.brarorio.sometools.LivePhotoNative, a
// JNI library that is not available). The encoder stores the RGBA frames the renderer hands it;
// finalize writes the last frame as the still JPEG at the prepared path, and the stored frames
// stay readable (nativeGetStoredFrameRgba / getFrame) until release().
package com.brarorio.sometools;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LivePhotoNative {

    private static final class State {
        int quality;
        int delay;
        int background;
        int flags;
        int frames;
        String path;
        int width;
        int height;
        final List<byte[]> rgba = new ArrayList<>();
    }

    private static final Map<Long, State> STATES = new HashMap<>();
    private static long nextHandle = 1;

    private LivePhotoNative() {
    }

    /** One encoder; handle is 0 once released. */
    public static final class GoogleMicroVideoEncoder {
        public long handle;
        public boolean prepared;

        public GoogleMicroVideoEncoder(int quality, int delay, int background) {
            synchronized (LivePhotoNative.class) {
                State s = new State();
                s.quality = quality;
                s.delay = delay;
                s.background = background;
                handle = nextHandle++;
                STATES.put(handle, s);
            }
        }

        public boolean isPrepared() {
            return prepared;
        }

        public void setPrepared(boolean value) {
            prepared = value;
        }

        /** RGBA bytes of stored frame index, or null. */
        public byte[] getFrame(int index) {
            return nativeGetStoredFrameRgba(handle, index, new long[1]);
        }

        public void release() {
            synchronized (LivePhotoNative.class) {
                STATES.remove(handle);
            }
            handle = 0L;
            prepared = false;
        }
    }

    public static synchronized void nativeSetFlags(long handle, int flags) {
        State s = STATES.get(handle);
        if (s != null) s.flags = flags;
    }

    /** Returns 0 when the encoder exists and the arguments are usable. */
    public static synchronized int nativePrepareEncoder(long handle, int frames, String path, int width, int height) {
        State s = STATES.get(handle);
        if (s == null || path == null || width <= 0 || height <= 0) return -1;
        s.frames = frames;
        s.path = path;
        s.width = width;
        s.height = height;
        s.rgba.clear();
        return 0;
    }

    /** Called by the renderer stand-in for every rendered frame; the bitmap is scaled to the prepared size. */
    public static synchronized void addFrame(long handle, Bitmap frame) {
        State s = STATES.get(handle);
        if (s == null || frame == null || s.width <= 0) return;
        Bitmap f = frame.getWidth() == s.width && frame.getHeight() == s.height
                ? frame : Bitmap.createScaledBitmap(frame, s.width, s.height, true);
        Bitmap argb = f.getConfig() == Bitmap.Config.ARGB_8888 ? f : f.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buf = ByteBuffer.allocate(s.width * s.height * 4);
        argb.copyPixelsToBuffer(buf);
        s.rgba.add(buf.array());
    }

    /** Writes the last stored frame as the still JPEG. Returns 0 on success. */
    public static synchronized int nativeFinalizeEncoder(long handle) {
        State s = STATES.get(handle);
        if (s == null || s.path == null || s.rgba.isEmpty()) return -1;
        Bitmap last = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
        last.copyPixelsFromBuffer(ByteBuffer.wrap(s.rgba.get(s.rgba.size() - 1)));
        int q = Math.max(10, Math.min(100, 100 - s.quality * 10));
        try (FileOutputStream out = new FileOutputStream(s.path)) {
            last.compress(Bitmap.CompressFormat.JPEG, q, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int nativeGetStoredFrameCount(long handle) {
        State s = STATES.get(handle);
        return s == null ? 0 : s.rgba.size();
    }

    /** RGBA bytes of frame index; dims[0] receives (width << 32) | height. */
    public static synchronized byte[] nativeGetStoredFrameRgba(long handle, int index, long[] dims) {
        State s = STATES.get(handle);
        if (s == null || index < 0 || index >= s.rgba.size()) return null;
        if (dims != null && dims.length > 0) dims[0] = ((long) s.width << 32) | (s.height & 0xFFFFFFFFL);
        return s.rgba.get(index);
    }
}
