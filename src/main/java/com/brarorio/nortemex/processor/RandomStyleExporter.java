package com.brarorio.nortemex.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.livephoto.MotionPhotoBuilder;
import app.util.AppHelper;
import kotlin.random.Random;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 随机风格导出：exportGif / exportMp4 / exportLivePhoto；尾部 5 帧逐帧延长 100ms×序号。
 */
public final class RandomStyleExporter {

    /**
     * With a single thread, queued export work runs one task at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Bound to the main looper, so callbacks posted here run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Picks 30 distinct indices from the range 0 until 349, sorts them ascending
     * and adds 100 to each, so index 7 becomes 107.
     */
    public static int[] randomStyleIndices() {
        int count = Math.min(30, 349);
        List<Integer> all = CollectionsKt.toMutableList(RangesKt.until(0, 349));
        Collections.shuffle(all);
        Collection<Integer> picked = CollectionsKt.take(all, count);
        Iterable sorted;
        // Zero or one element needs no sorting.
        if (picked.size() <= 1) {
            sorted = CollectionsKt.toList(picked);
        } else {
            Comparable[] values = picked.toArray(new Comparable[0]);
            if (values.length > 1) {
                Arrays.sort(values);
            }
            sorted = Arrays.asList(values);
        }
        List<Integer> packed = new ArrayList<>(picked.size());
        for (Object idx : sorted) {
            packed.add(((Number) idx).intValue() + 100);
        }
        return CollectionsKt.toIntArray(packed);
    }

    // ==================== 导出 ====================

    /** 把帧列表导出为 GIF / MP4 / 实况照片，输出到 outputFile 所在目录，失败返回 null */
    public static String exportStyles(ExportFormat format, List<String> framePaths,
                                         long intervalMs, File outputFile, EffectProgressListener listener) {
        // Every path returns null on failure or for IMAGE. Output names use the current
        // millisecond, so two exports in the same millisecond share a name.
        switch (format) {
            case GIF: {
                File out = new File(outputFile.getParentFile(), "RandomStyles_" + System.currentTimeMillis() + ".gif");
                int n = framePaths.size();
                long[] delays = new long[n];
                // The last five frames are held longer: with intervalMs 80 and 10 frames, frames 5
                // to 9 get 180, 280, 380, 480 and 580 ms. With fewer than five frames every frame
                // takes the tail rule, e.g. 3 frames get +300, +400 and +500.
                for (int i = 0; i < n; i++) {
                    int k = i - (n - REPEAT_TAIL_FRAMES);
                    delays[i] = i < (n - REPEAT_TAIL_FRAMES)
                            ? intervalMs : intervalMs + (k + 1) * REPEAT_TAIL_STEP;
                }
                ArrayList<Bitmap> bitmaps = new ArrayList<>();
                // Frames that fail to decode are dropped, while delays keeps one entry per path.
                for (String p : framePaths) {
                    Bitmap bmp = BitmapFactory.decodeFile(p);
                    if (bmp != null) bitmaps.add(bmp);
                }
                if (bitmaps.isEmpty()) break;
                try {
                    int[] delaysInt = new int[n];
                    for (int i = 0; i < n; i++) delaysInt[i] = (int) delays[i];
                    boolean ok = AppHelper.Companion.saveGif(out.getAbsolutePath(), bitmaps, delaysInt, new DispatchLambda(0, listener));
                    return ok ? out.getAbsolutePath() : null;
                } catch (Exception e) {
                    Log.e("RandomStyleAnimator", "exportGif failed", e);
                } finally {
                    // This also runs after the return above, so every decoded bitmap is recycled
                    // once encoding ends, whether it succeeded or not.
                    for (Bitmap bmp : bitmaps) bmp.recycle();
                }
                break;
            }
            case MP4: {
                File out = new File(outputFile.getParentFile(), "RandomStyles_" + System.currentTimeMillis() + ".mp4");
                // An intervalMs of 0 or below is treated as 1. An interval of 80 ms gives 1000 /
                // 80 = 12 after truncation, before coerceIn is applied with 1 and 60.
                int fps = RangesKt.coerceIn((int) (1000.0 / Math.max(1L, intervalMs)), 1, 60);
                List<String> expanded = repeatLastFrames(framePaths, intervalMs);
                if (expanded.isEmpty()) break;
                try {
                    Bitmap first = BitmapFactory.decodeFile(expanded.get(0));
                    // 512 is used when the first frame cannot be decoded.
                    int w = first != null ? first.getWidth() : 512;
                    int h = first != null ? first.getHeight() : 512;
                    if (first != null) first.recycle();
                    String outPath = out.getAbsolutePath();
                    // MP4 编码需要偶数尺寸
                    int encW = w & 0x7ffe;
                    // The masks also clear every bit above bit 14, so 1081 becomes 1080 and 40000
                    // becomes 7232.
                    int encH = h & 0x7ffe;
                    ArgumentMapper mapper = new ArgumentMapper(expanded, encW, encH, 0);

                    boolean ok = MotionPhotoBuilder.INSTANCE.encodeMp4(expanded.size(), encW, encH, fps, outPath, (Function1) mapper);
                    // Posted after encoding, whether or not it succeeded.
                    mainHandler.post(new ProgressRunnable(listener, expanded, 0));
                    if (ok) return out.getAbsolutePath();
                } catch (Exception e) {
                    Log.e("RandomStyleAnimator", "exportMp4 failed", e);
                }
                break;
            }
            case LIVE_PHOTO: {
                // The returned path has no extension. jpgPath is built from basePath and ".jpg".
                String basePath = new File(outputFile.getParentFile(), String.valueOf(System.currentTimeMillis()))
                        .getAbsolutePath();
                String jpgPath = basePath + ".jpg";
                int fps = RangesKt.coerceIn((int) (1000.0 / Math.max(1L, intervalMs)), 1, 60);
                List<String> expanded = repeatLastFrames(framePaths, intervalMs);
                if (expanded.isEmpty()) break;
                try {
                    Bitmap first = BitmapFactory.decodeFile(expanded.get(0));
                    int w = first != null ? first.getWidth() : 512;
                    int h = first != null ? first.getHeight() : 512;
                    if (first != null) first.recycle();
                    // Unlike MP4, live photo dimensions are passed without rounding to even.
                    ArgumentMapper mapper = new ArgumentMapper(expanded, w, h, 1);
                    boolean ok = MotionPhotoBuilder.INSTANCE.buildMotionPhoto(expanded.size(), w, h, fps, jpgPath, (Function1) mapper);
                    mainHandler.post(new ProgressRunnable(listener, expanded, 1));
                    if (ok) return basePath;
                    else Log.e("RandomStyleAnimator", "exportLivePhoto: 统一构建器构建失败");
                } catch (Exception e) {
                    Log.e("RandomStyleAnimator", "exportLivePhoto failed", e);
                }
                break;
            }
            case IMAGE:
                // IMAGE 格式不在随机风格动画导出范围内
                break;
        }
        return null;
    }

    private static final int REPEAT_TAIL_FRAMES = 5;
    private static final long REPEAT_TAIL_STEP = 100L;

    /**
     * Lists of five frames or fewer come back as the same list object. Otherwise tail frame i
     * repeats repeatMultiplier + i + 1 times: at 40 ms the multiplier is 2 (100 / 40 truncated),
     * the tail frames repeat 3 to 7 times, and 10 frames expand to 30.
     */
    public static List<String> repeatLastFrames(List<String> framePaths, long frameIntervalMs) {
        int n = framePaths.size();
        if (n <= REPEAT_TAIL_FRAMES) return framePaths;
        int repeatMultiplier = (int) (100.0 / frameIntervalMs);
        if (repeatMultiplier < 1) repeatMultiplier = 1;
        int head = n - REPEAT_TAIL_FRAMES;
        List<String> expanded = new ArrayList<>();
        for (int i = 0; i < head; i++) expanded.add(framePaths.get(i));
        for (int i = 0; i < REPEAT_TAIL_FRAMES; i++) {
            String tail = framePaths.get(head + i);
            // 尾部第 i 帧重复 repeatMultiplier + i + 1 次
            for (int r = 0; r < repeatMultiplier + i + 1; r++) expanded.add(tail);
        }
        return expanded;
    }

    /**
     * Returns style indices offset by 100, or an empty array when frameCount is 0 or below or no
     * style is enabled. Favourites that are not enabled are ignored.
     */
    public static int[] selectStyleIndices(ArrayList<Integer> favoriteIndices, int frameCount) {
        Random rnd = Random.Default;
        if (frameCount <= 0) return new int[0];
        IntProgression styleRange = RangesKt.until(0, 349);
        List<Integer> all = new ArrayList<>();
        for (Integer idx : styleRange) {
            if (StyleEffectEngine.isStyleAvailable(idx)) all.add(idx);
        }
        if (all.isEmpty()) return new int[0];

        List<Integer> enabledFavs = new ArrayList<>();
        for (Integer idx : favoriteIndices) {
            if (all.contains(idx.intValue())) enabledFavs.add(idx);
        }
        List<Integer> favs = CollectionsKt.distinct(enabledFavs);
        // Up to five styles come from favourites, topped up with random non-favourites when there
        // are too few.
        int count = Math.min(Math.max(5, 0), frameCount);
        List selected;
        if (favs.isEmpty()) {
            selected = Collections.emptyList();
        } else if (favs.size() >= count) {
            List<Integer> favShuffled = CollectionsKt.shuffled(favs, rnd);
            List<Integer> pickedFavs = CollectionsKt.take(favShuffled, count);
            pickedFavs = CollectionsKt.sortedWith(pickedFavs, new IndexComparator(favs, 0));
            selected = pickedFavs;
        } else {
            List<Integer> nonFavs = new ArrayList<>();
            for (int idx : all) if (!favs.contains(idx)) nonFavs.add(idx);
            nonFavs = CollectionsKt.shuffled(nonFavs, rnd);
            int remaining = count - favs.size();
            List<Integer> additional = CollectionsKt.take(nonFavs, remaining);
            selected = CollectionsKt.plus(additional, CollectionsKt.sortedWith(favs, new IndexComparator(favs, 1)));
        }

        int remaining = frameCount - selected.size();
        List<Integer> pool = new ArrayList<>();
        for (int idx : all) if (!selected.contains(idx)) pool.add(idx);
        List<Integer> padding = new ArrayList<>(remaining);
        // Padding appends whole shuffled pools, so styles recur when frameCount exceeds the
        // enabled styles. The pool falls back to all enabled styles when the selection used them
        // all.
        while (padding.size() < remaining) {
            List<Integer> shuffled = CollectionsKt.shuffled(pool.isEmpty() ? all : pool, rnd);
            padding.addAll(shuffled);
        }
        List<Integer> picked = CollectionsKt.plus(CollectionsKt.take(padding, remaining), selected);
        // 风格索引统一加 100 偏移
        List<Integer> result = new ArrayList<>(picked.size());
        for (Integer idx : picked) {
            result.add(idx + 100);
        }
        return CollectionsKt.toIntArray(result);
    }

    /**
     * Copies the top-left corner, without scaling, into a targetW x targetH RGBA buffer, and the
     * area outside the source stays zero. A 600x400 file read at 512x512 fills rows 0 to 399 and
     * leaves rows 400 to 511 zero. Returns null when decoding fails.
     */
    public static byte[] decodeRgbaFrame(String path, int targetW, int targetH) {
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(path);
        if (bmp == null) return null;
        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int readW = Math.min(w, targetW), readH = Math.min(h, targetH);
            int[] argb = new int[readW * readH];
            bmp.getPixels(argb, 0, readW, 0, 0, readW, readH);

            byte[] rgba = new byte[targetW * targetH * 4];
            for (int y = 0; y < readH; y++) {
                for (int x = 0; x < readW; x++) {
                    int pixel = argb[y * readW + x];
                    int off = (y * targetW + x) * 4;
                    rgba[off]     = (byte) ((pixel >> 16) & 255); // R
                    rgba[off + 1] = (byte) ((pixel >> 8) & 255);  // G
                    rgba[off + 2] = (byte) (pixel & 255);         // B
                    rgba[off + 3] = (byte) ((pixel >> 24) & 255);  // A
                }
            }
            return rgba;
        } catch (Exception e) {
            Log.e("RandomStyleAnimator", "loadFrameRgba failed: " + path, e);
            return null;
        } finally {
            // Recycled on every path once the pixels are copied.
            bmp.recycle();
        }
    }
}
