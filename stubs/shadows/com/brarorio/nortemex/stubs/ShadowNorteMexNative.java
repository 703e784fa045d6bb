// Stand-in for the maker's native renderer library (libnortemex + libc++_shared) behind
// com.brarorio.nortemex.NorteMexNative, which can't be had. A Robolectric shadow: it replaces the
// static System.loadLibrary block, reports the engine ready, keeps the canvas size, colours,
// background and the stroke points it is given, writes plain image files where a call names a
// path, and fires every callback the app waits for. It draws nothing clever: saved images are the
// background plus the stroke points as round dots. Other areas add their native calls below as
// static @Implementation methods with the declared parameter types.
package com.brarorio.nortemex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.processor.ImageStyleEffector;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.sometools.HeicNative;
import com.brarorio.sometools.LivePhotoNative;

import app.util.AppHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(value = NorteMexNative.class, isInAndroidSdk = false)
public class ShadowNorteMexNative {

    /** One drawn stroke: GL points (x, y pairs in [-1, 1], y up), ARGB colour, width, eraser. */
    public static final class Stroke {
        public final float[] points;
        public final int color;
        public final float width;
        public final boolean eraser;

        Stroke(float[] points, int color, float width, boolean eraser) {
            this.points = points;
            this.color = color;
            this.width = width;
            this.eraser = eraser;
        }
    }

    public static boolean engineReady = true;
    public static boolean surfaceAlive;
    public static String appPkgName;
    public static String debugLogDir;
    public static int canvasWidth = 720;
    public static int canvasHeight = 1280;
    public static int paintColor = Color.BLACK;
    public static float brushWidth = 15f;
    public static int outType;
    public static Bitmap paintTexture;
    public static int backgroundColor = Color.WHITE;
    public static float backgroundAlpha = 1f;
    public static Bitmap backgroundBitmap;
    public static Bitmap previousBackgroundBitmap;
    public static boolean bgEraserEnabled;
    public static int bgEraserSyncCount;
    /** Committed strokes as last replayed, plus live glDrawPaint points. */
    public static final List<Stroke> strokes = new ArrayList<>();
    public static int drawPaintCalls;
    public static int drawDataCalls;

    /** Puts the stand-in back to its first state (tests call this between runs). */
    public static void reset() {
        engineReady = true;
        surfaceAlive = false;
        appPkgName = null;
        debugLogDir = null;
        canvasWidth = 720;
        canvasHeight = 1280;
        paintColor = Color.BLACK;
        brushWidth = 15f;
        outType = 0;
        paintTexture = null;
        backgroundColor = Color.WHITE;
        backgroundAlpha = 1f;
        backgroundBitmap = null;
        previousBackgroundBitmap = null;
        bgEraserEnabled = false;
        bgEraserSyncCount = 0;
        strokes.clear();
        drawPaintCalls = 0;
        drawDataCalls = 0;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    private static int argb(float a, float r, float g, float b) {
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    private static void fire(NorteMexNative.ICallBack callBack) {
        if (callBack != null) {
            callBack.voidCallBack();
        }
    }

    @Implementation
    protected static void init(String pkgName, int width, int height, Surface surface, Bitmap background,
                               Bitmap brushTexture, float width2, boolean isRotate, NorteMexNative.ICallBack callBack) {
        canvasWidth = width;
        canvasHeight = height;
        surfaceAlive = true;
        if (background != null) {
            backgroundBitmap = background;
        }
        paintTexture = brushTexture;
        brushWidth = width2;
        engineReady = true;
        fire(callBack);
    }

    @Implementation
    protected static void glDrawPaint(float[] points, int count, float yaw) {
        drawPaintCalls++;
        if (points != null && count > 0) {
            float[] copy = new float[Math.min(points.length, count * 2)];
            System.arraycopy(points, 0, copy, 0, copy.length);
            strokes.add(new Stroke(copy, paintColor, brushWidth, outType == 1));
        }
    }

    @Implementation
    protected static void glSetPaintTexture(Bitmap texture, boolean isRotate, float width, int type) {
        if (texture != null) {
            paintTexture = texture;
        }
        brushWidth = width;
        outType = type;
    }

    @Implementation
    protected static void glSetBackgroundBmp(Bitmap bitmap) {
        previousBackgroundBitmap = backgroundBitmap;
        backgroundBitmap = bitmap;
    }

    /** Callers pass alpha, red, green, blue in 0..1. */
    @Implementation
    protected static void glSetBackgroundColor(float a, float r, float g, float b) {
        backgroundColor = argb(a, r, g, b);
        previousBackgroundBitmap = backgroundBitmap;
        backgroundBitmap = null;
    }

    @Implementation
    protected static void glSetBackgroundAlpha(float alpha) {
        backgroundAlpha = alpha;
    }

    /** Callers pass alpha, red, green, blue in 0..1. */
    @Implementation
    protected static void glPaintColor(float a, float r, float g, float b) {
        paintColor = argb(a, r, g, b);
    }

    /** type 0 saves background and strokes, 1 the strokes only. */
    @Implementation
    protected static void glSave(int type, String path, NorteMexNative.ICallBack callBack) {
        writeImage(path, canvasWidth, canvasHeight, type == 0);
        fire(callBack);
    }

    @Implementation
    protected static void glSaveScale(int type, String path, float ratio, NorteMexNative.ICallBack callBack) {
        writeImage(path, Math.max(1, Math.round(canvasWidth * ratio)), Math.max(1, Math.round(canvasHeight * ratio)), type == 0);
        fire(callBack);
    }

    @Implementation
    protected static void onDestroy() {
        surfaceAlive = false;
    }

    /**
     * Replays one stored stroke (colour channels a, r, g, b). canDrawAll marks the first stroke of a
     * full replay, which starts from an empty canvas; a call without points only sets the brush.
     */
    @Implementation
    protected static void glDrawData(float[] points, int vertexCount, Bitmap texture, float width, int type,
                                     boolean isRotate, float a, float r, float g, float b,
                                     boolean canDrawAll, boolean flush) {
        drawDataCalls++;
        if (canDrawAll) {
            strokes.clear();
        }
        if (points == null || vertexCount <= 0) {
            if (texture != null) {
                paintTexture = texture;
            }
            brushWidth = width;
            outType = type;
            paintColor = argb(a, r, g, b);
            return;
        }
        float[] copy = new float[Math.min(points.length, vertexCount * 2)];
        System.arraycopy(points, 0, copy, 0, copy.length);
        strokes.add(new Stroke(copy, argb(a, r, g, b), width, type == 1));
    }

    @Implementation
    protected static int[] getCanvasRenderSize() {
        return new int[]{canvasWidth, canvasHeight};
    }

    @Implementation
    protected static void glEnableBgEraser() {
        bgEraserEnabled = true;
    }

    @Implementation
    protected static void glDisableBgEraser() {
        bgEraserEnabled = false;
    }

    @Implementation
    protected static void glSyncBgAfterErase() {
        bgEraserSyncCount++;
    }

    @Implementation
    protected static void glRestoreBackgroundBmp() {
        backgroundBitmap = previousBackgroundBitmap;
    }

    @Implementation
    protected static void glClearAllData() {
        strokes.clear();
    }

    /** Groups of overlapping strokes, each cut into a PNG in tempDir (ObjectRenderStandIn). */
    @Implementation
    protected static void glDetectObjectsFromWhiteboardDrawings(String tempDir, float expandRatio,
                                                                NorteMexNative.IObjectDetectCallBack callBack) {
        if (callBack != null) {
            callBack.onDetectObjectInfos(ObjectRenderStandIn.detect(tempDir, expandRatio));
        }
    }

    @Implementation
    protected static void glClipObjectsFromWhiteboardDrawings(String imagePath, Rect rect, float[] scale,
                                                              NorteMexNative.IObjectDetectCallBack callBack) {
        if (callBack != null) {
            callBack.onDetectObjectInfos(ObjectRenderStandIn.clip(imagePath, rect));
        }
    }

    @Implementation
    protected static void glDrawObjectsToPng(String path, float ratio, com.brarorio.nortemex.object.ObjectActionInfo[] dataArray,
                                             NorteMexNative.IProgressCallBack callBack) {
        ObjectRenderStandIn.drawObjectsToPng(path, ratio, dataArray, callBack);
    }

    /** width = GIF quality, height = frame delay, brushType = background mode (ObjectAnimateMenu.showGifPreview). */
    @Implementation
    protected static void glDrawObjectsTrack(String path, int width, int height, float ratio, int brushType,
                                             com.brarorio.nortemex.object.ObjectActionInfo[] dataArray,
                                             NorteMexNative.IProgressCallBack callBack) {
        ObjectRenderStandIn.drawObjectsTrack(path, width, height, ratio, brushType, dataArray, callBack);
    }

    @Implementation
    protected static void exitGifProcess() {
    }

    @Implementation
    protected static void exitHeicProcess() {
    }

    @Implementation
    protected static boolean nativeIsEngineReady() {
        return engineReady;
    }

    @Implementation
    protected static void nativeSetAppPkgName(String pkg) {
        appPkgName = pkg;
    }

    @Implementation
    protected static void nativeSetDebugLogDir(String dirPath) {
        debugLogDir = dirPath;
    }

    // ---- style effects (workshop / motion studio) ----

    /** Mask path handed to the last nativeEffectImage call ("" for none). */
    public static String lastMaskPath;

    /** Every fifth style (type % 5 == 0) styles only the subject, so it asks for the cut-out mask. */
    @Implementation
    protected static boolean nativeStyleUsesMask(int styleType) {
        return styleType % 5 == 0;
    }

    /**
     * Writes a styled copy of bitmap as outputDir/effect_<style>_<ms>.png and reports its path (""
     * on failure). The fourth argument is the mask path ("" for none): where the mask is
     * transparent the output keeps the input's pixels.
     */
    @Implementation
    protected static void nativeEffectImage(Bitmap bitmap, int styleType, String outputDir, String maskPath,
                                            ImageStyleEffector.IStyleImageCallback callback) {
        String path = "";
        lastMaskPath = maskPath;
        if (bitmap != null && outputDir != null) {
            File file = new File(outputDir, "effect_" + styleType + "_" + System.currentTimeMillis() + ".png");
            Bitmap out = styled(bitmap, styleType, null);
            Bitmap mask = maskPath == null || maskPath.isEmpty() ? null : android.graphics.BitmapFactory.decodeFile(maskPath);
            if (mask != null && mask.getWidth() == out.getWidth() && mask.getHeight() == out.getHeight()) {
                for (int y = 0; y < out.getHeight(); y++) {
                    for (int x = 0; x < out.getWidth(); x++) {
                        if (Color.alpha(mask.getPixel(x, y)) == 0) out.setPixel(x, y, bitmap.getPixel(x, y));
                    }
                }
            }
            if (writeBitmap(out, file)) {
                path = file.getAbsolutePath();
            }
        }
        if (callback != null) {
            callback.onImageStyle(path);
        }
    }

    /**
     * One styled PNG per style into outputDir as <stamp>_<i>.png, the watermark (when given) drawn
     * bottom-right; returns the paths in order, "" for a failed one.
     */
    @Implementation
    protected static String[] nativeBatchEffectImage(Bitmap bitmap, int[] styleTypes, long stamp, String outputDir,
                                                     Bitmap watermark) {
        int n = styleTypes == null ? 0 : styleTypes.length;
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            paths[i] = "";
            if (bitmap == null || outputDir == null) {
                continue;
            }
            File file = new File(outputDir, stamp + "_" + i + ".png");
            if (writeBitmap(styled(bitmap, styleTypes[i], watermark), file)) {
                paths[i] = file.getAbsolutePath();
            }
        }
        return paths;
    }

    /** A plain per-style colour transform: grey, invert, sepia or a hue turn picked by the style. */
    public static Bitmap styled(Bitmap source, int styleType, Bitmap watermark) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        ColorMatrix matrix = new ColorMatrix();
        switch (Math.abs(styleType) % 4) {
            case 0:
                matrix.setSaturation(0f);
                break;
            case 1:
                matrix.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
                break;
            case 2:
                matrix.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
                break;
            default:
                matrix.setRotate(0, (styleType * 37) % 360);
                break;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        if (watermark != null) {
            canvas.drawBitmap(watermark, out.getWidth() - watermark.getWidth(), out.getHeight() - watermark.getHeight(), null);
        }
        return out;
    }

    /** The current board as a bitmap of the given size (background optional, strokes as dots). */
    public static Bitmap render(int width, int height, boolean withBackground) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (withBackground) {
            if (backgroundBitmap != null) {
                paint.setAlpha(Math.round(backgroundAlpha * 255));
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(backgroundBitmap, null, new Rect(0, 0, width, height), paint);
                paint.setAlpha(255);
            } else {
                canvas.drawColor(backgroundColor);
            }
        }
        float scale = canvasWidth > 0 ? width / (float) canvasWidth : 1f;
        for (Stroke stroke : strokes) {
            paint.setColor(stroke.eraser ? (withBackground ? backgroundColor : Color.TRANSPARENT) : stroke.color);
            float radius = Math.max(0.5f, stroke.width * scale / 2f);
            for (int i = 0; i + 1 < stroke.points.length; i += 2) {
                float x = (stroke.points[i] + 1f) / 2f * width;
                float y = (1f - stroke.points[i + 1]) / 2f * height;
                canvas.drawCircle(x, y, radius, paint);
            }
        }
        return bitmap;
    }

    /** Writes the board as PNG, or JPEG when the path ends in .jpg/.jpeg. */
    public static boolean writeImage(String path, int width, int height, boolean withBackground) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String lower = path.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return render(width, height, withBackground).compress(format, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes bitmap as PNG, making the folder first. */
    public static boolean writeBitmap(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- Exports (added by D-exports). Rendering runs on the calling thread; progress is
    // reported per frame and ends with a value >= the frame count, as the callers' latches expect.

    public static int exportCalls;

    /** Frame i of a stroke export: configs 0..i drawn as dots on a width x height bitmap (GL coordinates). */
    public static Bitmap renderConfigs(BrushInfoConfig[] configs, int upTo, int width, int height, boolean withBackground) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (withBackground) {
            canvas.drawColor(backgroundColor);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float scale = canvasWidth > 0 ? width / (float) canvasWidth : 1f;
        for (int c = 0; configs != null && c <= upTo && c < configs.length; c++) {
            BrushInfoConfig cfg = configs[c];
            if (cfg == null || cfg.points == null) continue;
            paint.setColor(cfg.outType == 1 ? (withBackground ? backgroundColor : Color.TRANSPARENT) : cfg.currColorInt);
            float radius = Math.max(0.5f, cfg.brushWidth * scale / 2f);
            int n = Math.min(cfg.points.length / 2, cfg.vertexCount);
            for (int i = 0; i < n; i++) {
                float x = (cfg.points[2 * i] + 1f) / 2f * width;
                float y = (1f - cfg.points[2 * i + 1]) / 2f * height;
                canvas.drawCircle(x, y, radius, paint);
            }
        }
        return bitmap;
    }

    private static void progress(NorteMexNative.IProgressCallBack cb, int value) {
        if (cb != null) cb.progressCallBack(value);
    }

    /** GIF of the strokes at path: one frame per config, canvas size times ratio; width = quality, height = delay (ms), brushType = background. */
    @Implementation
    protected static void glDrawDataList(String path, int width, int height, float ratio, int brushType,
                                         BrushInfoConfig[] dataArray, NorteMexNative.IProgressCallBack callBack) {
        exportCalls++;
        int n = dataArray == null ? 0 : dataArray.length;
        int w = Math.max(1, Math.round(canvasWidth * ratio));
        int h = Math.max(1, Math.round(canvasHeight * ratio));
        ArrayList<Bitmap> frames = new ArrayList<>();
        int[] delays = new int[n];
        for (int i = 0; i < n; i++) {
            frames.add(renderConfigs(dataArray, i, w, h, brushType != 0));
            delays[i] = Math.max(1, height);
            progress(callBack, i + 1 < n ? i + 1 : n - 1);
        }
        if (n > 0) {
            AppHelper.Companion.saveGif(path, frames, delays, (a, b) -> null);
        }
        progress(callBack, n);
    }

    /** MP4 frames drawn on the encoder surface; pictureCount = fps, brushType = background. */
    @Implementation
    protected static void glDrawDataListToSurface(Surface surface, int width, int height, int pictureCount, int brushType,
                                                  BrushInfoConfig[] dataArray, NorteMexNative.IProgressCallBack callBack) {
        exportCalls++;
        int n = dataArray == null ? 0 : dataArray.length;
        for (int i = 0; i < n; i++) {
            if (surface != null) {
                // The frame goes to the encoder stand-in behind the surface (ShadowAvcEncoder).
                ShadowAvcEncoder.drawFrame(surface, renderConfigs(dataArray, i, width, height, true));
            }
            progress(callBack, i + 1 < n ? i + 1 : n - 1);
        }
        progress(callBack, n);
    }

    /** Live Photo frames handed to the encoder stand-in; fps = background, jpgPath = vendor. */
    @Implementation
    protected static void glDrawDataListToLivePhoto(LivePhotoNative.GoogleMicroVideoEncoder mp4encoder, int width, int height,
                                                    int fps, String jpgPath, BrushInfoConfig[] dataArray,
                                                    NorteMexNative.IProgressCallBack callBack) {
        exportCalls++;
        int n = dataArray == null ? 0 : dataArray.length;
        for (int i = 0; i < n; i++) {
            if (mp4encoder != null) {
                LivePhotoNative.addFrame(mp4encoder.handle, renderConfigs(dataArray, i, width, height, true));
            }
            progress(callBack, i + 1 < n ? i + 1 : n - 1);
        }
        progress(callBack, n);
    }

    /** HEIC: frames to the encoder stand-in, which writes the file at the end; pictureCount = background. */
    @Implementation
    protected static void glDrawDataListToHeic(HeicNative.Encoder encoder, int width, int height, int pictureCount,
                                               BrushInfoConfig[] containerArray, NorteMexNative.IProgressCallBack callBack) {
        exportCalls++;
        int n = containerArray == null ? 0 : containerArray.length;
        for (int i = 0; i < n; i++) {
            if (encoder != null) {
                HeicNative.addFrame(encoder.handle, renderConfigs(containerArray, i, width, height, pictureCount != 0));
            }
            progress(callBack, i + 1 < n ? i + 1 : n - 1);
        }
        if (encoder != null) {
            HeicNative.finish(encoder.handle);
        }
        progress(callBack, n);
    }

    /** Object animation: each object with more than 2 frames is drawn at its moved points; ends with the 999999 sentinel (or -1 without frames). */
    @Implementation
    protected static void glRenderObjectsToLivePhoto(long exportDir, Object whiteboardModel, int width, int height, int fps,
                                                     float exportScale, ObjectActionInfo[] objects,
                                                     NorteMexNative.IProgressCallBack progressCallBack) {
        exportCalls++;
        int frame = 0;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int o = 0; objects != null && o < objects.length; o++) {
            ObjectActionInfo obj = objects[o];
            if (obj == null || obj.objBitmap == null || obj.movedPoints.size() / 2 <= 2) continue;
            for (int f = 0; f < obj.movedPoints.size() / 2; f++) {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(backgroundColor);
                float cx = obj.movedPoints.get(2 * f) * exportScale;
                float cy = obj.movedPoints.get(2 * f + 1) * exportScale;
                int bw = Math.max(1, Math.round(obj.objBitmap.getWidth() * exportScale));
                int bh = Math.max(1, Math.round(obj.objBitmap.getHeight() * exportScale));
                canvas.drawBitmap(obj.objBitmap, null, new Rect(Math.round(cx - bw / 2f), Math.round(cy - bh / 2f),
                        Math.round(cx + bw / 2f), Math.round(cy + bh / 2f)), paint);
                LivePhotoNative.addFrame(exportDir, bitmap);
                progress(progressCallBack, ++frame);
            }
        }
        progress(progressCallBack, frame > 0 ? 999999 : -1);
    }
}
