/*
 * Runs one of three jobs chosen by taskType, reading the four Object fields as different types for
 * each job. Type 0 saves an online board's thumbnail and records it as a draft through
 * PaintOnlineManager.upsertDraft. Type 1 renders styled frames for each source bitmap through a
 * native call, exports them as an MP4 and posts progress and the outcome to RandomStyleAnimator's
 * main-thread handler. Any other type handles a failed rewarded ad. Callers must pass objects of
 * the types the chosen job casts to, or run() throws ClassCastException.
 */
package com.brarorio.nortemex.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.analytics.AnalyticsEvents;
import app.export.RewardUtils;
import app.imaging.OverlayLoader;
import app.loader.IndexedTask;
import app.refs.MutableFlag;
import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;
import com.brarorio.nortemex.home.MotionStudioActivity$generate$1$2;
import com.brarorio.nortemex.processor.CompleteRunnable;
import com.brarorio.nortemex.processor.ExportFormat;
import com.brarorio.nortemex.processor.RandomStyleAnimator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class PaintTaskRunnable implements Runnable {
    public final int taskType;
    public final Object target;
    public final Object context;
    public final Serializable extra;
    public final Object payload;

    /**
     * Fields are stored as given; only taskType decides how run() casts them.
     */
    public PaintTaskRunnable(Object target, Object context, Serializable extra, Object payload, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.context = context;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Fixes taskType 1. The list holds the source Bitmaps, the ArrayList holds the styles handed
     * to pickStyleIndices, and the callback receives progress and results.
     */
    public PaintTaskRunnable(List list, Context context, ArrayList arrayList, MotionStudioActivity$generate$1$2 callback) {
        this.taskType = 1;
        this.target = list;
        this.context = context;
        this.extra = arrayList;
        this.payload = callback;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                // Saves a thumbnail of the online board and records it as a draft
                PaintOnlineManager paintOnlineManager = (PaintOnlineManager) target;
                PaintOnlineWebviewActivity paintOnlineWebviewActivity = (PaintOnlineWebviewActivity) this.context;
                String url = (String) extra;
                Bitmap bitmap = (Bitmap) payload;
                // The thumbnail goes into "unknown/thumb_online", inside the folder that
                // CacheCleanupTask mode 0 empties. mkdirs creates both levels, and the millisecond
                // timestamp gives each capture its own file name.
                String thumbDir = paintOnlineWebviewActivity.getFilesDir() + File.separator + "unknown" + File.separator + "thumb_online";
                File file = new File(thumbDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                paintOnlineManager.upsertDraft(paintOnlineWebviewActivity, url, thumbDir + File.separator + System.currentTimeMillis() + ".png", bitmap);
                return;
            }
            case 1: {
                // Applies random styles to every source bitmap and exports the frames as an MP4
                List list = (List) target;
                Context context = (Context) this.context;
                ArrayList styles = (ArrayList) extra;
                MotionStudioActivity$generate$1$2 callback = (MotionStudioActivity$generate$1$2) payload;
                try {
                    // About 30 frames in total are shared among the sources. With 4 sources each
                    // gets 30 / 4 = 7 (28 frames); with 40 sources each gets max(1, 0) = 1. An
                    // empty list divides by zero, and the ArithmeticException is caught below.
                    int framesPerSource = Math.max(1, 30 / list.size());
                    long currentTimeMillis = System.currentTimeMillis();
                    File batchDir = new File(context.getCacheDir(), "batch_" + currentTimeMillis);
                    batchDir.mkdirs();
                    Bitmap overlay = OverlayLoader.load(context);
                    ArrayList frames = new ArrayList();
                    int[] styleIndices = RandomStyleAnimator.pickStyleIndices(list.size() * framesPerSource, styles);
                    Iterator it = list.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = index + 1;
                        Bitmap source = (Bitmap) next;
                        // Each source takes its own slice of the style indices. The slice is
                        // clamped to the array length, so a shorter array gives a short or empty
                        // slice rather than an exception. With 7 frames per source, source 2 gets
                        // indices 14 to 21.
                        int from = Math.min(index * framesPerSource, styleIndices.length);
                        int to = Math.min(nextIndex * framesPerSource, styleIndices.length);
                        int[] sourceStyles = Arrays.copyOfRange(styleIndices, from, to);
                        // The third argument differs for each source because its index is added to
                        // the shared timestamp.
                        String[] outputPaths = NorteMexNative.nativeBatchEffectImage(source, sourceStyles, currentTimeMillis + index, batchDir.getAbsolutePath(), overlay);
                        if (outputPaths != null) {
                            for (String outputPath : outputPaths) {
                                if (outputPath.length() > 0) {
                                    frames.add(outputPath);
                                }
                            }
                        }
                        // Progress is posted once per source, after that source's frames are
                        // rendered.
                        RandomStyleAnimator.mainHandler.post(new IndexedTask(index, 4, callback, list));
                        index = nextIndex;
                    }
                    if (overlay != null) {
                        overlay.recycle();
                    }
                    // With no frames at all, the callback gets result code 2 and no export runs.
                    if (frames.isEmpty()) {
                        RandomStyleAnimator.mainHandler.post(new CompleteRunnable(callback, 2));
                        return;
                    }
                    String exportAnimation = RandomStyleAnimator.exportAnimation(ExportFormat.MP4, frames, 100L, batchDir, callback);
                    RandomStyleAnimator.mainHandler.post(new androidx.emoji2.text.m_2(callback, exportAnimation, frames, 8));
                    return;
                } catch (Exception e) {
                    Log.e("RandomStyleAnimator", "applyRandomStylesPerSources failed", e);
                    // Any failure, including the empty-list division, reports code 0 on the main
                    // thread.
                    RandomStyleAnimator.mainHandler.post(new CompleteRunnable(callback, 0));
                    return;
                }
            }
            default: {
                // Rewarded ad failed: report once and tell the user unless the toast is suppressed
                androidx.emoji2.text.m_2 timeoutTask = (androidx.emoji2.text.m_2) target;
                MutableFlag handled = (MutableFlag) this.context;
                MutableFlag skipToast = (MutableFlag) extra;
                Context context = (Context) payload;
                // Removing timeoutTask from the handler queue keeps it from running after this
                // failure has been handled.
                RewardUtils.mainHandler.removeCallbacks(timeoutTask);
                // The shared handled flag ensures the failure is logged and shown at most once.
                // skipToast only silences the toast, not the analytics event.
                if (!handled.value) {
                    handled.value = true;
                    AnalyticsEvents.log("ad_rewarded", -1, "fail");
                    if (!skipToast.value) {
                        RewardUtils.showToast(context, R.string.gate_quota_exhausted);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
