/*
 * Runs one random-style batch off the main thread and reports each outcome through the main-thread
 * handler. It picks style indices, renders them natively into a fresh cache folder, keeps the
 * non-empty output paths and exports them with the task's timestamp. Empty output and exceptions
 * caught inside the try both end in ErrorCompleteRunnable, with kind 0 and kind 1 respectively.
 */
package com.brarorio.nortemex.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.home.StyleWorkshopActivity$executeRandomApply$1$1;

import collections.EmptyStringList;
import app.dispatch.TaskRunnable;
import imaging.OverlayBitmaps;
import runtime.NullChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** 对位图批量应用随机风格，导出结果并在主线程回调。 */
public final class RandomStyleApplyTask implements Runnable {
    public final Context context;
    public final Bitmap bitmap;
    public final ExportFormat format;
    public final long timestamp;
    public final StyleWorkshopActivity$executeRandomApply$1$1 callback;

    public RandomStyleApplyTask(Context context, Bitmap bitmap, ExportFormat exportFormat, long timestamp, StyleWorkshopActivity$executeRandomApply$1$1 callback) {
        this.context = context;
        this.bitmap = bitmap;
        this.format = exportFormat;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        long timestamp = this.timestamp;
        StyleWorkshopActivity$executeRandomApply$1$1 callback = this.callback;
        ExecutorService executor = BatchEffectRunner.executor;
        Handler mainHandler = BatchEffectRunner.mainHandler;
        Context context = this.context;
        NullChecks.checkParameter("$context", context);
        Bitmap bitmap = this.bitmap;
        NullChecks.checkParameter("$bitmap", bitmap);
        ExportFormat format = this.format;
        NullChecks.checkParameter("$format", format);
        try {
            int[] styles = BatchEffectRunner.randomStyleIndices();
            long currentTimeMillis = System.currentTimeMillis();
            // The folder name uses the current clock rather than the stored timestamp, so each run
            // writes into its own batch_ folder. The stored timestamp only goes to the export.
            File outDir = new File(context.getCacheDir(), "batch_" + currentTimeMillis);
            outDir.mkdirs();
            Bitmap overlay = OverlayBitmaps.load(context);
            // Hands the chosen indices to the main thread before the native render starts, so they
            // are posted even if rendering later fails.
            mainHandler.post(new TaskRunnable(7, callback, styles));
            String[] paths = NorteMexNative.nativeBatchEffectImage(bitmap, styles, currentTimeMillis,
                    outDir.getAbsolutePath(), overlay);
            // The overlay is recycled only after the native call has returned, because that call
            // receives it as an argument.
            if (overlay != null) {
                overlay.recycle();
            }
            // 只保留原生实际产出的非空路径
            List frames;
            if (paths != null) {
                ArrayList nonEmpty = new ArrayList();
                frames = nonEmpty;
                for (String path : paths) {
                    NullChecks.checkNotNull(path);
                    if (path.length() > 0) {
                        nonEmpty.add(path);
                    }
                }
            } else {
                // A null result is treated like an empty one and leads to the error branch below.
                frames = EmptyStringList.INSTANCE;
            }
            if (frames.isEmpty()) {
                mainHandler.post(new ErrorCompleteRunnable(callback, 0));
                return;
            }
            // The export runs on this worker thread. Its result string is then posted to the main
            // thread together with the kept frames.
            String result = BatchEffectRunner.exportAnimation(format, frames, timestamp, outDir, callback);
            mainHandler.post(new androidx.emoji2.text.m_2(callback, result, frames, 9));
        } catch (Exception e) {
            Log.e("RandomStyleAnimator", "applyRandomStyles failed", e);
            mainHandler.post(new ErrorCompleteRunnable(callback, 1));
        }
    }
}
