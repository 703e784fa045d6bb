package com.brarorio.nortemex.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ads.ipc.DeviceInfo;
import app.service.IntCompareUtils;
import kotlin.random.Random;
import kotlin.ranges.IntProgression;
import util.PathUtils;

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
public final class RandomStyleAnimator {

    /**
     * With a single thread, queued export work runs one task at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Bound to the main looper, so callbacks posted here run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Picks 30 distinct indices from the range built by w5.b_2.a0(0, 349), sorts them ascending
     * and adds 100 to each, so index 7 becomes 107.
     */
    public static int[] randomStyleIndices() {
        int count = Math.min(30, 349);
        List<Integer> all = y4.g.L0(w5.b_2.a0(0, 349));
        Collections.shuffle(all);
        Collection<Integer> picked = y4.g.F0(count, all);
        Iterable sorted;
        // Zero or one element needs no sorting.
        if (picked.size() <= 1) {
            sorted = y4.g.J0(picked);
        } else {
            Comparable[] values = picked.toArray(new Comparable[0]);
            if (values.length > 1) {
                Arrays.sort(values);
            }
            sorted = y4.f_2.U(values);
        }
        List<Integer> packed = new ArrayList<>(y4.i_2.v0(sorted));
        for (Object idx : sorted) {
            packed.add(((Number) idx).intValue() + 100);
        }
        return y4.g.I0(packed);
    }

    // ==================== 导出 ====================

    /** 把帧列表导出为 GIF / MP4 / 实况照片，输出到 outputFile 所在目录，失败返回 null */
    public static String exportAnimation(ExportFormat format, List<String> framePaths,
                                         long intervalMs, File outputFile, BatchListener listener) {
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
                List<Bitmap> bitmaps = new ArrayList<>();
                // Frames that fail to decode are dropped, while delays keeps one entry per path.
                for (String p : framePaths) {
                    Bitmap bmp = BitmapFactory.decodeFile(p);
                    if (bmp != null) bitmaps.add(bmp);
                }
                if (bitmaps.isEmpty()) break;
                try {
                    int[] delaysInt = new int[n];
                    for (int i = 0; i < n; i++) delaysInt[i] = (int) delays[i];
                    boolean ok = IntCompareUtils.encodeGif(out.getAbsolutePath(), bitmaps, delaysInt, new DispatchLambda(0, listener));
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
                // 80 = 12 after truncation, before w5.b_2.g is applied with 1 and 60.
                int fps = w5.b_2.g((int) (1000.0 / Math.max(1L, intervalMs)), 1, 60);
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
                    IndexedFrameMapper mapper = new IndexedFrameMapper(expanded, encW, encH, 0);

                    boolean ok = w5.b_2.s(expanded.size(), encW, encH, fps, mapper, outPath);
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
                String jpgPath = PathUtils.concat(basePath, ".jpg");
                int fps = w5.b_2.g((int) (1000.0 / Math.max(1L, intervalMs)), 1, 60);
                List<String> expanded = repeatLastFrames(framePaths, intervalMs);
                if (expanded.isEmpty()) break;
                try {
                    Bitmap first = BitmapFactory.decodeFile(expanded.get(0));
                    int w = first != null ? first.getWidth() : 512;
                    int h = first != null ? first.getHeight() : 512;
                    if (first != null) first.recycle();
                    // Unlike MP4, live photo dimensions are passed without rounding to even.
                    IndexedFrameMapper mapper = new IndexedFrameMapper(expanded, w, h, 1);
                    boolean ok = DeviceInfo.buildLivePhoto(expanded.size(), w, h, fps, mapper, jpgPath);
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
    public static int[] pickStyleIndices(int frameCount, ArrayList<Integer> favoriteIndices) {
        Random rnd = m5.d_2.h;
        if (frameCount <= 0) return new int[0];
        int styleBase = StyleEffects.baseIndex;
        IntProgression styleRange = w5.b_2.a0(0, 349);
        List<Integer> all = new ArrayList<>();
        for (Integer idx : styleRange) {
            if (StyleEffects.isStyleEnabled(idx)) all.add(idx);
        }
        if (all.isEmpty()) return new int[0];

        List<Integer> enabledFavs = new ArrayList<>();
        for (Integer idx : favoriteIndices) {
            if (all.contains(idx.intValue())) enabledFavs.add(idx);
        }
        List<Integer> favs = y4.g.z0(enabledFavs);
        // Up to five styles come from favourites, topped up with random non-favourites when there
        // are too few.
        int count = Math.min(Math.max(5, 0), frameCount);
        List selected;
        if (favs.isEmpty()) {
            selected = y4.o_2.h;
        } else if (favs.size() >= count) {
            List<Integer> favShuffled = y4.h_2.t0(favs, rnd);
            List<Integer> pickedFavs = y4.g.F0(count, favShuffled);
            pickedFavs = y4.g.E0(pickedFavs, new IndexComparator(0, favs));
            selected = pickedFavs;
        } else {
            List<Integer> nonFavs = new ArrayList<>();
            for (int idx : all) if (!favs.contains(idx)) nonFavs.add(idx);
            nonFavs = y4.h_2.t0(nonFavs, rnd);
            int remaining = count - favs.size();
            List<Integer> additional = y4.g.F0(remaining, nonFavs);
            selected = y4.g.B0(additional, y4.g.E0(favs, new IndexComparator(1, favs)));
        }

        int remaining = frameCount - selected.size();
        List<Integer> pool = new ArrayList<>();
        for (int idx : all) if (!selected.contains(idx)) pool.add(idx);
        List<Integer> padding = new ArrayList<>(remaining);
        // Padding appends whole shuffled pools, so styles recur when frameCount exceeds the
        // enabled styles. The pool falls back to all enabled styles when the selection used them
        // all.
        while (padding.size() < remaining) {
            List<Integer> shuffled = y4.h_2.t0(pool.isEmpty() ? all : pool, rnd);
            padding.addAll(shuffled);
        }
        List<Integer> picked = y4.g.B0(y4.g.F0(remaining, padding), selected);
        // 风格索引统一加 100 偏移
        List<Integer> result = new ArrayList<>(y4.i_2.v0(picked));
        for (Integer idx : picked) {
            result.add(idx + 100);
        }
        return y4.g.I0(result);
    }

    /**
     * Copies the top-left corner, without scaling, into a targetW x targetH RGBA buffer, and the
     * area outside the source stays zero. A 600x400 file read at 512x512 fills rows 0 to 399 and
     * leaves rows 400 to 511 zero. Returns null when decoding fails.
     */
    public static byte[] loadFrameRgba(String path, int targetW, int targetH) {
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
