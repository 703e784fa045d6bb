// Stand-in for the object part of the maker's native renderer (libnortemex): object detection and
// manual clip on the whiteboard drawing, and the object-animation exports (PNG, GIF track).
// Used by ShadowNorteMexNative. Objects are groups of strokes whose boxes overlap; their images
// are the strokes drawn by ShadowNorteMexNative.render, cut to the box. Exports draw the board
// and each object's bitmap along its recorded track, with the card actions applied per frame.
package com.brarorio.nortemex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.AppHelper;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.object.ObjectActionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ObjectRenderStandIn {
    private static int nextId = 1;

    private ObjectRenderStandIn() {
    }

    /** Box of one stroke in canvas pixels, grown by pad. */
    private static Rect box(ShadowNorteMexNative.Stroke s, int pad) {
        int w = ShadowNorteMexNative.canvasWidth, h = ShadowNorteMexNative.canvasHeight;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < s.points.length; i += 2) {
            float x = (s.points[i] + 1f) / 2f * w;
            float y = (1f - s.points[i + 1]) / 2f * h;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        int r = (int) Math.ceil(s.width / 2f) + pad;
        Rect b = new Rect((int) minX - r, (int) minY - r, (int) Math.ceil(maxX) + r, (int) Math.ceil(maxY) + r);
        if (!b.intersect(0, 0, w, h)) return null;
        return b;
    }

    /** Boxes of the drawn (non-eraser) strokes, overlapping boxes merged into one object. */
    public static List<Rect> objectBoxes(int pad) {
        List<Rect> boxes = new ArrayList<>();
        for (ShadowNorteMexNative.Stroke s : ShadowNorteMexNative.strokes) {
            if (s.eraser || s.points.length < 2) continue;
            Rect b = box(s, pad);
            if (b != null) boxes.add(b);
        }
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < boxes.size() && !merged; i++) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    if (Rect.intersects(boxes.get(i), boxes.get(j))) {
                        boxes.get(i).union(boxes.get(j));
                        boxes.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        }
        return boxes;
    }

    private static DetectObjectInfo cut(Bitmap board, Rect r, String dir, String name) {
        File file = new File(dir, name);
        Bitmap part = Bitmap.createBitmap(board, r.left, r.top, r.width(), r.height());
        if (!ShadowNorteMexNative.writeBitmap(part, file)) return null;
        return new DetectObjectInfo(nextId++, r.left, r.top, r.width(), r.height(), file.getAbsolutePath());
    }

    /** One object per group of strokes, written as PNG into dir. */
    public static List<DetectObjectInfo> detect(String dir, float expandRatio) {
        List<DetectObjectInfo> out = new ArrayList<>();
        List<Rect> boxes = objectBoxes(Math.round(expandRatio * 10));
        if (boxes.isEmpty()) return out;
        Bitmap board = ShadowNorteMexNative.render(ShadowNorteMexNative.canvasWidth, ShadowNorteMexNative.canvasHeight, false);
        long stamp = System.currentTimeMillis();
        for (int i = 0; i < boxes.size(); i++) {
            DetectObjectInfo info = cut(board, boxes.get(i), dir, "object_" + stamp + "_" + i + ".png");
            if (info != null) out.add(info);
        }
        return out;
    }

    /** The strokes inside rect (canvas pixels) as one object, or nothing when none lie there. */
    public static List<DetectObjectInfo> clip(String dir, Rect rect) {
        List<DetectObjectInfo> out = new ArrayList<>();
        if (rect == null) return out;
        Rect r = new Rect(rect);
        boolean inside = false;
        for (Rect b : objectBoxes(0)) {
            if (Rect.intersects(b, r)) inside = true;
        }
        if (!inside || !r.intersect(0, 0, ShadowNorteMexNative.canvasWidth, ShadowNorteMexNative.canvasHeight)) return out;
        Bitmap board = ShadowNorteMexNative.render(ShadowNorteMexNative.canvasWidth, ShadowNorteMexNative.canvasHeight, false);
        DetectObjectInfo info = cut(board, r, dir, "clip_" + System.currentTimeMillis() + ".png");
        if (info != null) out.add(info);
        return out;
    }

    private static int frameCount(ObjectActionInfo a) {
        return a == null || a.objBitmap == null ? 0 : a.movedPoints.size() / 2;
    }

    /**
     * Draws the board (background when bgMode is 0) and every object, all scaled by `scale`: the
     * tracks play one after another, so the object of track `playing` is at step `frame`, those
     * before it at their end and those after it at their start; card actions are turned by `t`
     * (0..1 through the track).
     */
    static Bitmap frame(ObjectActionInfo[] actions, int playing, int frame, float scale, int bgMode) {
        int w = Math.max(1, Math.round(ShadowNorteMexNative.canvasWidth * scale));
        int h = Math.max(1, Math.round(ShadowNorteMexNative.canvasHeight * scale));
        Bitmap bmp = ShadowNorteMexNative.render(w, h, bgMode == 0);
        if (bgMode != 0) {
            Bitmap white = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(white);
            c.drawColor(Color.WHITE);
            c.drawBitmap(bmp, 0, 0, null);
            bmp = white;
        }
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int j = 0; j < actions.length; j++) {
            ObjectActionInfo a = actions[j];
            int n = frameCount(a);
            if (n == 0 || a.objBitmap.isRecycled()) continue;
            int k = j < playing ? n - 1 : j == playing ? Math.min(frame, n - 1) : 0;
            float t = n > 1 ? k / (float) (n - 1) : 0f;
            float cx = a.movedPoints.get(k * 2) * scale;
            float cy = a.movedPoints.get(k * 2 + 1) * scale;
            Matrix m = new Matrix();
            m.postTranslate(-a.objBitmap.getWidth() / 2f, -a.objBitmap.getHeight() / 2f);
            for (Integer action : a.extraActions) {
                switch (action) {
                    case 1: m.postRotate(360f * t); break;
                    case 2: m.postRotate(-360f * t); break;
                    case 3: m.postScale((float) Math.cos(Math.PI * 2 * t), 1f); break;
                    case 4: m.postScale(1f, (float) Math.cos(Math.PI * 2 * t)); break;
                    case 5: m.postScale(1f + t, 1f + t); break;
                    case 6: m.postScale(1f - 0.5f * t, 1f - 0.5f * t); break;
                    default: break;
                }
            }
            m.postScale(scale, scale);
            m.postTranslate(cx, cy);
            canvas.drawBitmap(a.objBitmap, m, paint);
        }
        return bmp;
    }

    /** Frames of a track the caller counts as animated: more than two positions. */
    private static int animatedFrames(ObjectActionInfo a) {
        int n = frameCount(a);
        return n > 2 ? n : 0;
    }

    /** The objects at the end of their tracks over the board, as one PNG. */
    public static boolean drawObjectsToPng(String path, float ratio, ObjectActionInfo[] actions,
                                           NorteMexNative.IProgressCallBack callBack) {
        boolean ok = actions != null && path != null
                && ShadowNorteMexNative.writeBitmap(frame(actions, actions.length, 0, ratio, 0), new File(path));
        if (callBack != null) callBack.progressCallBack(ok ? 1 : -1);
        return ok;
    }

    /**
     * Animated GIF of the tracks played one after another: one frame per recorded position of
     * each track with more than two positions, frame delay `delay` (1/100 s), reporting 1..n
     * (n frames in all) and then n + 1 when the file is written (-1 on failure, 0 when there is
     * nothing to animate).
     */
    public static boolean drawObjectsTrack(String path, int quality, int delay, float ratio, int bgMode,
                                           ObjectActionInfo[] actions, NorteMexNative.IProgressCallBack callBack) {
        int n = 0;
        if (actions != null) for (ObjectActionInfo a : actions) n += animatedFrames(a);
        if (n == 0) {
            if (callBack != null) callBack.progressCallBack(0);
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        ArrayList<Bitmap> frames = new ArrayList<>();
        int[] delays = new int[n];
        for (int j = 0; j < actions.length; j++) {
            for (int k = 0; k < animatedFrames(actions[j]); k++) {
                delays[frames.size()] = Math.max(1, delay) * 10;
                frames.add(frame(actions, j, k, ratio, bgMode));
                if (callBack != null) callBack.progressCallBack(frames.size());
            }
        }
        // The app's own GIF89a encoder (delays in ms).
        if (!AppHelper.Companion.saveGif(path, frames, delays, (x, y) -> null)) {
            if (callBack != null) callBack.progressCallBack(-1);
            return false;
        }
        if (callBack != null) callBack.progressCallBack(n + 1);
        return true;
    }
}
