/*
 * Connects the whiteboard canvas to the editing dialogs for NorteMexActivity; every method acts
 * through the wrapped activity and the class keeps no state of its own. It crops the live bitmap
 * to a cached PNG, routes picked colors according to the color dialog's tag, and turns a chosen
 * output mode into either output generation or a storage-permission request.
 */
package app.nortemex.handler

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import app.core.DebugLogger
import app.core.StorageUtil
import app.handlers.ActionListener
import app.handlers.PreviewListener
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.widget.DialogCallback
import com.brarorio.nortemex.widget.OnIndexSelectedListener
import com.brarorio.nortemex.widget.SelectionListener
import com.brarorio.nortemex.widget.components.RangeCircleSelectView
import java.io.File

/**
 * 独立管理画布、编辑双向通信
 */
class CanvasEventHandler(private val activity: NorteMexActivity) : PreviewListener, DialogCallback, SelectionListener, OnIndexSelectedListener, ActionListener {

    override fun saveClip(clipRect: Rect): String? = activity.run {
        try {
            val live = whiteboardView.bitmap ?: return null
            // Edges are clamped so right and bottom never fall below left and top, which keeps the
            // width and height non-negative; for a 100x100 bitmap, a rect (-10, 20, 50, 25)
            // becomes left 0, top 20, width 50 and height 5, and the size check below then returns
            // null.
            val l = clipRect.left.coerceIn(0, live.width)
            val t = clipRect.top.coerceIn(0, live.height)
            val r = clipRect.right.coerceIn(l, live.width)
            val b = clipRect.bottom.coerceIn(t, live.height)
            if (r - l < 8 || b - t < 8) return null
            val clip = Bitmap.createBitmap(live, l, t, r - l, b - t)
            val dir = File(cacheDir, "objects").apply { if (!exists()) mkdirs() }
            val out = File(dir, "fallback_clip_${System.currentTimeMillis()}.png")
            out.outputStream().use { clip.compress(Bitmap.CompressFormat.PNG, 100, it) }
            DebugLogger.writeLog("ANIM", "clipFromSurface ok: ${out.absolutePath}")
            out.absolutePath
        } catch (t: Throwable) {
            // Any failure, such as bitmap creation or file I/O, is logged and yields null, the
            // same result as a missing bitmap or an undersized clip.
            DebugLogger.logException("ANIM", "clipFromSurface failed", t)
            null
        }
    }

    @Override
    override fun onIndexSelected(i: Int) {
        // i is an ARGB color, and the channels are scaled to 0..1, so alpha 128 gives about 0.502;
        // only the background tag uses these values.
        val a = 1f * Color.alpha(i) / 255.0f
        val r = 1f * Color.red(i) / 255.0f
        val g = 1f * Color.green(i) / 255.0f
        val b = 1f * Color.blue(i) / 255.0f
        activity.run {
            if (colorDialog.tag == "color_paint") {
                if (colorDialog.previewEnabled) {
                    whiteboardView.drawPreviewAllData(i)
                }
            } else if (colorDialog.tag == "color_bg") {
                NorteMexNative.glSetBackgroundColor(a, r, g, b)
            } else if (colorDialog.tag == "color_paint_range") {
                // This tag needs currentSelection to be a RangeCircleSelectView with a non-null
                // center, because the cast and the !! throw otherwise; any tag not listed here
                // does nothing.
                val circleRadius = (currentSelection as RangeCircleSelectView).circleRadius
                val centerPoint = (currentSelection as RangeCircleSelectView).circleCenterPoint
                whiteboardView.drawPreviewRangeData(i, centerPoint!!, circleRadius)
            }
        }
    }

    @Override
    override fun onActivityRefresh() {
        activity.initLogsAndBanner()
    }

    @Override
    override fun onModeSelected(mode: Int) {
        if (StorageUtil.hasPermission(activity, StorageUtil.getWritePermission())) {
            activity.generateOutput(mode)
        } else {
            // generateOutput runs only when write permission is already held; otherwise modes 0
            // and 1 ask with request code 3 and every other mode asks with code 4.
            val requestCode = if (mode == 0 || mode == 1) 3 else 4
            StorageUtil.requestStoragePermission(activity, requestCode)
        }
    }
}
