/*
 * Undoes a color preview when the color dialog is cancelled, choosing the undo by x2.m.o checks on
 * the dialog's tag. The "color_paint" and "color_paint_range" tags redraw all canvas data. The
 * "color_bg" tag restores either the background bitmap or the stored fill color. Other tags change
 * nothing.
 */
package app.nortemex.handler

import android.content.DialogInterface
import android.graphics.Color
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.activity.NorteMexActivity
import paintconfig.BackgroundType

class RestoreCanvasOnCancelListener(private val activity: NorteMexActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (x2.m.o(activity.getColorDialog().tag, "color_paint")) {
            activity.white_view.drawAllData()
            return
        }
        if (!x2.m.o(activity.getColorDialog().tag, "color_bg")) {
            if (x2.m.o(activity.getColorDialog().tag, "color_paint_range")) {
                activity.white_view.drawAllData()
            }
        } else if (activity.backgroundInfo.currType != BackgroundType.ColorFill) {
            NorteMexNative.glRestoreBackgroundBmp()
        } else {
            val colorInt = activity.backgroundInfo.currColorInt
            // Channels go from 0..255 to 0..1 in alpha, red, green, blue order; for example,
            // 0xFF808080 becomes 1.0, 0.502, 0.502, 0.502.
            NorteMexNative.glSetBackgroundColor(Color.alpha(colorInt) * 1.0f / 255.0f, Color.red(colorInt) * 1.0f / 255.0f, Color.green(colorInt) * 1.0f / 255.0f, Color.blue(colorInt) * 1.0f / 255.0f)
        }
    }
}
