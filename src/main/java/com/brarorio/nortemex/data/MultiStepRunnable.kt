/*
 * Runs one of three jobs chosen by mode, with four untyped arguments that each branch casts. Mode
 * 0 saves an online draft with a new thumbnail path. Mode 1 renders styled PNGs for each source
 * bitmap in native code, exports them as one MP4, and reports progress and the outcome on
 * RandomStyleExporter's main handler through MultiActionRunnable mode 5 or CompletionRunnable. Any
 * other mode handles a failed rewarded ad by cancelling a pending guard runnable and checking
 * shared flags.
 */
package com.brarorio.nortemex.data

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import analytics.Analytics
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity
import com.brarorio.nortemex.home.MotionStudioGenerateCallback
import com.brarorio.nortemex.processor.CompletionRunnable
import com.brarorio.nortemex.processor.ExportFormat
import com.brarorio.nortemex.processor.RandomStyleExporter
import java.io.File
import java.io.Serializable
import kotlin.jvm.internal.Ref
import app.reward.RewardGate
import app.util.AppHelper

class MultiStepRunnable : Runnable {
    val mode: Int
    val arg1: Any?
    val arg2: Any?
    val arg3: Serializable?
    val arg4: Any?

    constructor(arg1: Any?, arg2: Any?, arg3: Serializable?, arg4: Any?, mode: Int) {
        this.mode = mode
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
    }

    /**
     * Fixes mode 1, the batch style export. The parameter types match the casts made in that
     * branch.
     */
    constructor(arg1: MutableList<*>, arg2: Context, arg3: ArrayList<*>, arg4: MotionStudioGenerateCallback) {
        this.mode = 1
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
    }

    override fun run() {
        when (mode) {
            0 -> {
                // Save the online draft together with a fresh thumbnail file
                val paintOnlineManager = arg1 as PaintOnlineManager
                val paintOnlineWebviewActivity = arg2 as PaintOnlineWebviewActivity
                val str = arg3 as String
                val bitmap = arg4 as Bitmap?
                val file = File(
                    paintOnlineWebviewActivity.filesDir.toString() + File.separator + "unknown" + File.separator + "thumb_online"
                )
                // mkdirs also creates missing parents. The thumbnail name uses the current
                // milliseconds, so saves in different milliseconds get different paths.
                if (!file.exists()) {
                    file.mkdirs()
                }
                paintOnlineManager.upsertDraft(
                    paintOnlineWebviewActivity,
                    str,
                    file.toString() + File.separator + System.currentTimeMillis() + ".png",
                    bitmap
                )
            }
            1 -> {
                // Render random styles for every source bitmap and export them as one animation
                val sourceBitmaps = arg1 as List<Bitmap>
                val context = arg2 as Context
                val selectedStyleIds = arg3 as ArrayList<Int>
                val exportFormat = ExportFormat.MP4
                val callback = arg4 as MotionStudioGenerateCallback
                val mainHandler = RandomStyleExporter.mainHandler
                try {
                    // Keeps the total near 30 frames. Four sources give 30 / 4 = 7 each, 28 in
                    // all; forty sources give 0, which is raised to 1 each, 40 in all. An empty
                    // list divides by zero, and the catch below reports that as a failure.
                    val totalEffectsPerSource = maxOf(1, 30 / sourceBitmaps.size)
                    val timestamp = System.currentTimeMillis()
                    val exportDir = File(context.getCacheDir(), "batch_$timestamp")
                    exportDir.mkdirs()
                    val watermark = AppHelper.loadWatermark(context)
                    val allPngPaths = ArrayList<String>()
                    var globalIdx = 0

                    // One index array for all sources is cut into consecutive slices. With 7 per
                    // source, source 2 takes positions 14 to 20. Math.min clamps both ends, so if
                    // fewer indices come back, later sources get short or empty slices.
                    val allStyleIndices = RandomStyleExporter.selectStyleIndices(selectedStyleIds, sourceBitmaps.size * totalEffectsPerSource)

                    for ((sourceIdx, bitmap) in sourceBitmaps.withIndex()) {
                        val startIdx = Math.min(sourceIdx * totalEffectsPerSource, allStyleIndices.size)
                        val endIdx = Math.min((sourceIdx + 1) * totalEffectsPerSource, allStyleIndices.size)
                        val styleIndices = allStyleIndices.copyOfRange(startIdx, endIdx)
                        val pngPaths = NorteMexNative.nativeBatchEffectImage(
                            bitmap,
                            styleIndices,
                            timestamp + globalIdx,
                            exportDir.getAbsolutePath(),
                            watermark
                        )
                        // globalIdx rises with each source, so every native call gets a different
                        // third argument after the same timestamp.
                        globalIdx++
                        if (pngPaths != null) {
                            for (path in pngPaths) {
                                if (path.isNotEmpty()) {
                                    allPngPaths.add(path)
                                }
                            }
                        }
                        // Progress is one-based and posted per source: with 3 sources the callback
                        // sees 1 of 3, 2 of 3, then 3 of 3.
                        mainHandler.post { callback.onProgress(sourceIdx + 1, sourceBitmaps.size) }
                    }

                    // The watermark is recycled only after every native call that received it has
                    // returned.
                    if (watermark != null) {
                        watermark.recycle()
                    }

                    // No frames at all is reported through CompletionRunnable with 2, while an
                    // exception anywhere in the try is reported with 0.
                    if (allPngPaths.isEmpty()) {
                        mainHandler.post(CompletionRunnable(callback, 2))
                    } else {
                        val outputPath: String = RandomStyleExporter.exportStyles(
                            exportFormat,
                            allPngPaths,
                            /* delayMs */ 100L,
                            exportDir,
                            callback
                        )
                        // Goes through the reordering constructor, so mode 5 reads the callback
                        // from arg2 and the path from arg1.
                        mainHandler.post(MultiActionRunnable(callback, outputPath, allPngPaths, 5))
                    }
                } catch (e: Exception) {
                    Log.e("RandomStyleAnimator", "applyRandomStylesPerSources failed", e)
                    mainHandler.post(CompletionRunnable(callback, 0))
                }
            }
            else -> {
                // Rewarded ad failed: cancel the pending guard, report it and show the quota toast
                val multiActionRunnable = arg1 as MultiActionRunnable
                val booleanRef = arg2 as Ref.BooleanRef
                val booleanRef2 = arg3 as Ref.BooleanRef
                val applicationContext = arg4 as Context
                // Drops the pending guard runnable from RewardGate's handler, so it can't fire
                // after this failure has been handled.
                RewardGate.mainHandler.removeCallbacks(multiActionRunnable)
                // Once booleanRef is true, a later run does nothing here, so the event and toast
                // come at most once per box. The toast is skipped when booleanRef2 is already
                // true.
                if (!booleanRef.element) {
                    booleanRef.element = true
                    Analytics.logEvent(-1, "ad_rewarded", "fail")
                    if (!booleanRef2.element) {
                        RewardGate.showToast(applicationContext, R.string.gate_quota_exhausted)
                    }
                }
            }
        }
    }
}
