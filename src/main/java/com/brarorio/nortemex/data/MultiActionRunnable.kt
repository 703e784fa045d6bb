/*
 * Runs one of several jobs chosen by an integer mode. Each branch casts up to three untyped
 * arguments to the types it expects. Modes 0 and 2 read draft JSON files from the app's files
 * directory into a manager's list and then call a completion action. Mode 1 stores an online
 * draft, modes 5 and 6 forward a result to a callback, and mode 7 is a one-shot clip timeout
 * fallback. Mode 8 builds a Live Photo, mode 9 is a rewarded-ad guard, and any other mode
 * downloads an update APK. The secondary constructors fix or reorder arguments, so the order a
 * caller passes them in is not the field order.
 */
package com.brarorio.nortemex.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.Toast
import com.brarorio.nortemex.R
import com.brarorio.nortemex.home.HomeFragment
import com.brarorio.nortemex.home.MotionStudioActivity
import com.brarorio.nortemex.home.MotionStudioGenerateCallback
import com.brarorio.nortemex.home.StyleWorkshopRandomApplyCallback
import com.brarorio.nortemex.`object`.ObjectActionInfo
import com.brarorio.nortemex.widget.ObjectImageListView
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment
import app.core.DebugLogger
import app.core.DispatchTask
import app.core.StorageUtil
import app.handlers.SaveResultRunnable
import com.google.gson.Gson
import livephoto.LivePhotoGenerator
import app.reward.RewardGate
import update.UpdateNotifier
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Comparator
import okhttp3.Request

/**
 * Fields are read only in run(). A mode whose casts don't match the stored arguments fails with
 * ClassCastException when it runs.
 */
class MultiActionRunnable private constructor(
    val mode: Int,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // Load the saved paint drafts, newest first
                val manager = arg2 as PaintDraftManager
                val context = arg1 as Context
                val postOp = arg3 as VoidAction
                // drafts is captured before the manager's list is replaced below, so the clear
                // calls act on whichever list was held at this point.
                val drafts = manager.drafts
                val files =
                    File(context.filesDir.toString() + File.separator + "unknown")
                // A missing directory still empties the list and calls the completion action, so
                // the caller is notified on every path of this mode.
                if (!files.exists()) {
                    drafts.clear()
                    postOp.perform()
                } else {
                    // listFiles gives null when the directory can't be listed; null and an empty
                    // array are both handled as having no drafts.
                    val aryDiys = files.listFiles(PaintFileFilter(0))
                    if (aryDiys != null && aryDiys.isNotEmpty()) {
                        // Sorts ascending by the long each file maps to, and the loop walks down
                        // from the last index, so larger values are added first. For values 10, 30
                        // and 20 the sorted order is 10, 20, 30, and the drafts are added as 30,
                        // 20, 10.
                        Arrays.sort(
                            aryDiys,
                            Comparator.comparingLong(
                                FileTimestampParser(0)
                            )
                        )
                        drafts.clear()
                        // A fresh list sized to the file count replaces the manager's list; later
                        // adds go through manager.drafts, not the captured drafts.
                        manager.drafts = ArrayList(aryDiys.size)
                        var index = aryDiys.size - 1
                        while (index >= 0) {
                            val f = aryDiys[index]
                            val stringBuilder = StringBuilder(4096)
                            try {
                                FileInputStream(f).use { inputStream ->
                                    val buffer = ByteArray(1024)
                                    while (true) {
                                        val len = inputStream.read(buffer)
                                        if (len == -1) {
                                            break
                                        }
                                        stringBuilder.append(String(buffer, 0, len, StandardCharsets.UTF_8))
                                    }
                                }
                            } catch (e: IOException) {
                                // An unreadable file is logged and skipped. The index must still
                                // be decremented before continue, or the loop would never end.
                                e.printStackTrace()
                                --index
                                continue
                            }
                            // A null parse result adds nothing, so the list can end up shorter
                            // than the file count.
                            parseDraft(stringBuilder.toString(), PaintDraftInfo::class.java)?.let { manager.drafts.add(it) }
                            --index
                        }
                        postOp.perform()
                    } else {
                        drafts.clear()
                        postOp.perform()
                    }
                }
            }
            1 -> {
                // Store the online draft with no thumbnail
                val manager = arg2 as PaintOnlineManager
                val context = arg1 as Context
                manager.upsertDraft(context, arg3 as String, "", null)
            }
            2 -> {
                // Load the saved online drafts, newest first
                val manager = arg2 as PaintOnlineManager
                val context = arg1 as Context
                // arg3 may be a DataCallback or a plain function. Either way it becomes a
                // no-argument action that is called on every path below, as in mode 0.
                val postOp: () -> Unit = if (arg3 is DataCallback) arg3::onDataReady else arg3 as () -> Unit
                val drafts = manager.drafts
                val files =
                    File(context.filesDir.toString() + File.separator + "unknown")
                if (!files.exists()) {
                    drafts.clear()
                    postOp()
                } else {
                    // Same directory and flow as mode 0, but with filter argument 2 and parser
                    // argument 1 in place of 0 and 0, and entries parsed as PaintOnlineInfo.
                    val aryDiys = files.listFiles(PaintFileFilter(2))
                    if (aryDiys != null && aryDiys.isNotEmpty()) {
                        Arrays.sort(
                            aryDiys,
                            Comparator.comparingLong(
                                FileTimestampParser(1)
                            )
                        )
                        drafts.clear()
                        manager.drafts = ArrayList(aryDiys.size)
                        var index = aryDiys.size - 1
                        while (index >= 0) {
                            val f = aryDiys[index]
                            val stringBuilder = StringBuilder(4096)
                            try {
                                FileInputStream(f).use { inputStream ->
                                    val buffer = ByteArray(1024)
                                    while (true) {
                                        val len = inputStream.read(buffer)
                                        if (len == -1) {
                                            break
                                        }
                                        stringBuilder.append(String(buffer, 0, len, StandardCharsets.UTF_8))
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                                --index
                                continue
                            }
                            parseDraft(stringBuilder.toString(), PaintOnlineInfo::class.java)?.let { manager.drafts.add(it) }
                            --index
                        }
                        postOp()
                    } else {
                        drafts.clear()
                        postOp()
                    }
                }
            }
            5 -> {
                // MultiStepRunnable builds this with (callback, outputPath, allPngPaths, 5)
                // through the reordering constructor. So arg2 holds the callback, arg1 the output
                // path, and the count passed on is the number of PNG paths.
                val callback = arg2 as MotionStudioGenerateCallback
                val path = arg1 as String
                val selectedStyleIds = arg3 as ArrayList<*>
                callback.onComplete(path, selectedStyleIds.size)
            }
            6 -> {
                val callback = arg2 as StyleWorkshopRandomApplyCallback
                // Unlike mode 5, the path may be null and the list only needs to be a List.
                val path = arg1 as String?
                val selectedStyleIds = arg3 as List<*>
                callback.onComplete(path, selectedStyleIds.size)
            }
            7 -> {
                // Clip timed out: fall back to the Java clip once
                val objectImageListView = arg2 as ObjectImageListView
                val segmentDone = arg1 as BooleanArray
                val fallbackClipRect = arg3 as Rect
                // The one-element array is a done flag shared with the caller. Checking and
                // setting it here makes the fallback run at most once for that array, and not at
                // all if the flag is already set.
                if (!segmentDone[0]) {
                    segmentDone[0] = true
                    DebugLogger.writeLog(
                        "ANIM", "diyClip timeout(6s), java fallback: rect=" + fallbackClipRect.toShortString()
                    )
                    val java_fallback = objectImageListView.fallbackClip(fallbackClipRect)
                    // A null result from fallbackClip gets its own toast, and no object is added.
                    if (java_fallback != null) {
                        Toast.makeText(
                            objectImageListView.getContext(),
                            R.string.object_detect_had_clip_object,
                            0
                        ).show()
                        objectImageListView.addObject(java_fallback)
                    } else {
                        Toast.makeText(
                            objectImageListView.getContext(),
                            R.string.object_detect_clip_nothing,
                            0
                        ).show()
                    }
                }
            }
            8 -> {
                // Generate the Live Photo, then report the result on the dialog's handler
                val appCtx = arg1 as Context
                val lpActions = arg2 as Array<ObjectActionInfo>
                val dialog = arg3 as com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment
                // ok stays false unless generate returns true. Because any Throwable is caught,
                // the result is posted on every path.
                var ok = false
                var mp4Path = ""
                try {
                    // The name is built from the current time in milliseconds, so runs in
                    // different milliseconds write different files.
                    mp4Path = StorageUtil.getDcimPath(appCtx) +
                            File.separator + System.currentTimeMillis() + "_lp.jpg"
                    ok = LivePhotoGenerator().generate(
                        mp4Path, lpActions, appCtx,
                        dialog.actionIndex, dialog.frameIndex,
                        dialog.frameCount, dialog.zoomScale
                    )
                } catch (e: Throwable) {
                    DebugLogger.logException("LP_BTN", "Live Photo 生成线程异常", e)
                    e.printStackTrace()
                }
                DebugLogger.writeLog("LP_BTN", "Live Photo 生成结束: ok=$ok path=$mp4Path")
                val doneOk = ok
                val doneCtx = appCtx
                val donePath = mp4Path
                // Generation runs wherever this runnable runs, while the result handling is handed
                // to the dialog's mainHandler.
                dialog.mainHandler.post(
                    SaveResultRunnable(dialog, doneOk, doneCtx, donePath)
                )
            }
            9 -> {
                // If not resumed yet, flag the guard and show the ad-unavailable toast
                val appContext = arg1 as Context
                val resumed = arg2 as kotlin.jvm.internal.Ref.BooleanRef
                val guardTriggered = arg3 as kotlin.jvm.internal.Ref.BooleanRef
                // Both flags are Ref.BooleanRef boxes shared with the caller. If resumed is still
                // false when this runs, guardTriggered is set so anything holding the same box can
                // see that the guard fired.
                if (!resumed.element) {
                    guardTriggered.element = true
                    RewardGate.showToast(appContext, R.string.gate_ad_unavailable)
                }
            }
            else -> {
                // Download the update APK with progress, then hand it over on the main handler
                val apkUrl = arg2 as String
                val apkFile = arg3 as File
                val appCtx = arg1 as Context
                val ui = UpdateNotifier.mainHandler
                try {
                    val req = Request.Builder().url(apkUrl).build()
                    val call = UpdateNotifier.httpClient.newCall(req)
                    // execute() is a blocking network call, so this mode must not run on the
                    // Android main thread.
                    call.execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("HTTP " + resp.code)
                        val body = resp.body ?: throw IOException("empty body")
                        // contentLength is not positive when the length is unknown. In that case
                        // the download still completes, but no progress notification is shown.
                        val total = body.contentLength()
                        body.byteStream().use { input ->
                            apkFile.outputStream().use { out ->
                                val buf = ByteArray(16 * 1024)
                                var done = 0L
                                var lastPct = -1
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    done += n
                                    if (total > 0) {
                                        // done is a Long, so done * 100 can't overflow an Int. For
                                        // example, 5,242,880 of 20,971,520 bytes gives 25. The
                                        // notification is refreshed only when the whole percent
                                        // changes, so a known length yields at most 101 updates.
                                        val pct = (done * 100 / total).toInt()
                                        if (pct != lastPct) {
                                            lastPct = pct
                                            UpdateNotifier.showNotification(
                                                appCtx,
                                                appCtx.getString(R.string.update_notify_downloading),
                                                true,
                                                pct
                                            )
                                        }
                                    }
                                }
                                out.flush()
                            }
                        }
                    }
                    // Posted to the UI handler only after use has closed the response, the input
                    // and the output.
                    ui.post(DispatchTask(18, appCtx, apkFile))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // On any failure the partial file is deleted, and errors from delete are
                    // ignored. The same task is then posted as on success, so the follow-up runs
                    // either way.
                    try { apkFile.delete() } catch (ignored: Throwable) {}
                    ui.post(DispatchTask(18, appCtx, apkFile))
                }
            }
        }
    }

    /**
     * Fixes mode 8 for the Live Photo job; the arguments keep their field order.
     */
    constructor(
        arg1: Context,
        arg2: Array<ObjectActionInfo>,
        arg3: com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment
    ) : this(
        8,
        arg1,
        arg2,
        arg3
    )

    /**
     * Takes arg2, arg3, arg1 and then mode, and stores them as mode, arg1, arg2, arg3. Kotlin
     * picks this overload over the Any? one when the first two arguments are Serializable and the
     * third is a Context.
     */
    constructor(
        arg2: Serializable?,
        arg3: Serializable?,
        arg1: Context?,
        mode: Int
    ) : this(
        mode,
        arg1,
        arg2,
        arg3
    )

    /**
     * Same reordering for any types. A call whose third argument is an ArrayList can't match the
     * Context overload, so it lands here.
     */
    constructor(
        arg2: Any?,
        arg1: Any?,
        arg3: Any?,
        mode: Int
    ) : this(
        mode,
        arg1,
        arg2,
        arg3
    )

    /** A draft file that is empty or not valid JSON gives null, so the loader skips it. */
    private fun <T> parseDraft(text: String, type: Class<T>): T? = try {
        Gson().fromJson(text, type)
    } catch (e: RuntimeException) {
        e.printStackTrace()
        null
    }
}
