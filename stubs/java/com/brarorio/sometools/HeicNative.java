// Stand-in for the maker's native HEIC encoder (com.brarorio.sometools.HeicNative, a JNI library
// that is not available). It keeps the frames the renderer hands it and, when the renderer
// finishes, writes the last frame to the prepared path (JPEG-compressed; no HEIF encoder here).
package com.brarorio.sometools;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class HeicNative {

    /** Holds the handle returned by nativeCreateEncoder. */
    public static final class Encoder {
        public long handle;

        public Encoder() {
        }
    }

    private static final class State {
        int quality;
        int delay;
        int background;
        int frames;
        String path;
        int width;
        int height;
        Bitmap last;
        int added;
    }

    private static final Map<Long, State> STATES = new HashMap<>();
    private static long nextHandle = 1;

    private HeicNative() {
    }

    public static synchronized long nativeCreateEncoder(int quality, int delay, int background) {
        State s = new State();
        s.quality = quality;
        s.delay = delay;
        s.background = background;
        long h = nextHandle++;
        STATES.put(h, s);
        return h;
    }

    /** Returns 0 when the encoder exists and the arguments are usable. */
    public static synchronized int nativePrepareEncoder(long handle, int frames, String path, int width, int height) {
        State s = STATES.get(handle);
        if (s == null || path == null || width <= 0 || height <= 0) return -1;
        s.frames = frames;
        s.path = path;
        s.width = width;
        s.height = height;
        return 0;
    }

    public static synchronized void nativeDestroyEncoder(long handle) {
        State s = STATES.remove(handle);
        if (s != null && s.last != null) s.last.recycle();
    }

    /** Called by the renderer stand-in for every rendered frame. */
    public static synchronized void addFrame(long handle, Bitmap frame) {
        State s = STATES.get(handle);
        if (s == null || frame == null) return;
        s.last = frame;
        s.added++;
    }

    /** Called by the renderer stand-in after the last frame; writes the file. Returns 0 on success. */
    public static synchronized int finish(long handle) {
        State s = STATES.get(handle);
        if (s == null || s.path == null || s.last == null) return -1;
        int q = Math.max(10, Math.min(100, 100 - s.quality * 10));
        try (FileOutputStream out = new FileOutputStream(s.path)) {
            s.last.compress(Bitmap.CompressFormat.JPEG, q, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
