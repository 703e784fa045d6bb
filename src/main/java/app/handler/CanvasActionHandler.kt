/*
 * Handles three callbacks from the activity's dialogs: colour changes, export-format selection and
 * clip export. Colour changes are routed by the colour dialog's tag. Paint colours redraw a
 * whiteboard preview, background colours go to the native GL layer as 0..1 floats, and range
 * colours use the selected circle's centre and radius. Format selection exports at once when write
 * permission is held; otherwise it stores the format and asks for permission. Clip export crops
 * the whiteboard bitmap to a clamped rect and writes it as a PNG under the cache directory.
 */
package app.handler

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import app.core.DebugLogger
import app.core.StorageUtil
import app.ui.dialogs.ColorListener
import app.ui.dialogs.FormatSelectedListener
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.widget.ClipExportListener
import overlay.RangeCircleSelectView
import java.io.File
import java.io.FileOutputStream

class CanvasActionHandler(val activity: NorteMexActivity) : ColorListener,
    ClipExportListener, FormatSelectedListener  {

    /**
     * Each channel is scaled to 0..1, for example 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1.0
     * and green and blue 0. Only the background branch uses these floats.
     */
    override fun onColorChanged(color: Int) {
        val red: Float
        val green: Float
        val blue: Float
        val alpha = Color.alpha(color) * 1f / 255
        red = Color.red(color) * 1f / 255
        green = Color.green(color) * 1f / 255
        blue = Color.blue(color)  * 1f / 255

        if (activity.colorDialog().tag.equals("color_paint")) {
            if (activity.colorDialog().isVisible) {
                activity.whiteboardView.drawPreviewAllData(color)
            }
        } else  if (activity.colorDialog().tag.equals("color_bg")) {
            NorteMexNative.glSetBackgroundColor(alpha, red, green, blue)
        } else  if (activity.colorDialog().tag.equals("color_paint_range")) {
            // This branch casts selectedEntity to RangeCircleSelectView, so any other entity type
            // throws ClassCastException, and a null centre throws at center!!.
            val radius = (activity.selectedEntity as RangeCircleSelectView).circleRadius
            val center = (activity.selectedEntity as RangeCircleSelectView).circleCenterPoint
            activity.whiteboardView.drawPreviewRangeData(color, center!!, radius)
        }
    }

    override fun refresh() {
        activity.initLogAndBanner()
    }

    override fun onFormatSelected(format: Int) {
        if (StorageUtil.hasPermission(activity, StorageUtil.getWritePermission())) {
            activity.generateOutput(format)
        } else {
            // Formats 0 and 1 request permission with code 3, and every other format uses code 4.
            // Kept so the grant (code 4) exports the format chosen here.
            activity.pendingFormat = format
            val code = when (format) {
                0, 1 -> 3
                else -> 4
            }
            StorageUtil.requestStoragePermission(activity, code)
        }
    }

    override fun exportClipFile(rect: Rect): String? {
        return try {
            val wb = activity.whiteboardView
            val src = wb.bitmap ?: return null
            // Right and bottom are clamped to at least left and top, so the size is never
            // negative. For example, rect (-10, 5, 50, 9000) on a 100x200 bitmap gives l=0, t=5,
            // r=50, b=200.
            val l = rect.left.coerceIn(0, src.width)
            val t = rect.top.coerceIn(0, src.height)
            val r = rect.right.coerceIn(l, src.width)
            val b = rect.bottom.coerceIn(t, src.height)
            // Clips smaller than 8px on either side are not exported
            if (r - l < 8 || b - t < 8) return null

            val clip = Bitmap.createBitmap(src, l, t, r - l, b - t)
            val dir = File(activity.cacheDir, "objects").apply { if (!exists()) mkdirs() }
            val out = File(dir, "fallback_clip_${System.currentTimeMillis()}.png")
            FileOutputStream(out).use { fos ->
                clip.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            DebugLogger.writeLog("ANIM", "clipFromSurface ok: ${out.absolutePath}")
            out.absolutePath
        } catch (ex: Throwable) {
            DebugLogger.logException("ANIM", "clipFromSurface failed", ex)
            null
        }
    }
}
