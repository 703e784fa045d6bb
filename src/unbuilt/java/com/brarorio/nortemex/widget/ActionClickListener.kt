package com.brarorio.nortemex.widget

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.View
import analytics.Analytics
import background.BackgroundType
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import app.core.DebugLogger
import app.handlers.PrivacyDialog
import app.nortemex.handler.CanvasEventHandler
import org.json.JSONObject
import selection.RangeCircleSelectView

/**
 * kind picks the branch: 0 handles a swatch tap, 1 confirms the colour, and any other value
 * handles the privacy answer. owner must match the branch (ColorPickerView or PrivacyDialog), or
 * the cast throws.
 */
class ActionClickListener(
    val owner: KeyEvent.Callback,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> { // COLOR_PICK_CLICK
                val self = owner as ColorPickerView
                self.selectedColor = (v as ColorView).color
                self.notifyColorChanged(self.selectedColor)
            }
            1 -> { // COLOR_CONFIRM_CLICK
                val self = owner as ColorPickerView
                val listener = self.selectionListener ?: return
                val selectColor = self.selectedColor

                val activity = (listener as CanvasEventHandler).activity
                // Channels are scaled to 0..1 floats for the native calls. For example, alpha 255
                // gives 1.0 and red 128 gives about 0.502.
                val alpha = 1f * Color.alpha(selectColor) / 255
                val red = 1f * Color.red(selectColor) / 255
                val green = 1f * Color.green(selectColor) / 255
                val blue = 1f * Color.blue(selectColor) / 255

                // The dialog tag picks the target. A tag that matches none of the three still
                // records history and dismisses the dialog.
                if (activity.getColorDialog().tag.equals("color_paint")) {
                    activity.brushInfo.currColorInt = selectColor
                    NorteMexNative.glPaintColor(alpha, red, green, blue)
                    if (activity.getColorDialog().applyAllChecked) {
                        activity.white_view.updateAndDrawAllData(selectColor)
                    } else {
                        activity.white_view.drawAllData()
                    }
                }
                else if (activity.getColorDialog().tag.equals("color_bg")) {
                    activity.backgroundInfo.currColorInt = selectColor
                    activity.backgroundInfo.currType = BackgroundType.ColorFill
                    NorteMexNative.glSetBackgroundColor(alpha, red, green, blue)
                    activity.refreshBgColorSwatch()
                }
                else if (activity.getColorDialog().tag.equals("color_paint_range")) {
                    // For this tag, currentSelection must be a RangeCircleSelectView with a centre
                    // point, or the cast or p!! throws.
                    val entity = activity.currentSelection as RangeCircleSelectView
                    val r = entity.getCircleRadius()
                    val p = entity.getCircleCenterPoint()
                    activity.white_view.updateDrawRange(selectColor, p!!, r)
                }

                // 将选中的颜色添加到颜色历史
                val dialog = activity.getColorDialog()
                // History is kept per tag and holds at most the last 3 colours. Adding a 4th drops
                // index 0, and repeated colours are not merged. tagColorHistory must be non-null
                // here.
                var tagHistory = dialog.tagColorHistory?.get(dialog.curTag)
                if (tagHistory == null) {
                    tagHistory = ArrayList<Int>()
                    dialog.tagColorHistory!![dialog.curTag] = tagHistory
                }
                tagHistory.add(selectColor)
                if (tagHistory.size > 3) {
                    tagHistory.removeAt(0)
                }

                activity.getColorDialog().dismiss()
            }
            else -> { // AGREE_OR_REJECT
                val isAgree = v!!.id == R.id.agreement_yes
                val self = owner as PrivacyDialog
                self.dismiss()
                val editor = self.context.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit()
                editor.putBoolean("app_agreement", isAgree)
                if (isAgree) {
                    // apply() is enough here because the process keeps running.
                    editor.apply()
                    // 同意后立即启用并刷出内存缓冲中的日志
                    synchronized(DebugLogger) {
                        DebugLogger.agreedToTerms = true
                        val buffer = DebugLogger.pendingLogs
                        if (buffer.isNotEmpty()) {
                            val lines = ArrayList(buffer)
                            buffer.clear()
                            val file = DebugLogger.getLogFile()
                            if (file != null) {
                                try {
                                    o2.l.L(file, lines.joinToString(""))
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                    // 补记本次冷启动的 app_open
                    if (!Analytics.appOpenReported) {
                        // The flag is set before the event is built, so app_open is sent at most
                        // once even if building fails.
                        Analytics.appOpenReported = true
                        val event = JSONObject()
                        val built = try {
                            event.put("type", "app_open")
                            event.put("ts", System.currentTimeMillis() / 1000L)
                            event.put("cold_start", true)
                            true
                        } catch (e: Throwable) {
                            false
                        }
                        if (built) {
                            Log.i("Analytics", "同意刚完成：补记本次冷启动的 app_open")
                            Analytics.track(event)
                        }
                    }
                } else {
                    // commit() writes synchronously, because System.exit follows and an apply()
                    // write could be lost.
                    editor.commit()
                }
                if (isAgree) {
                    self.previewListener?.onAgreed()
                } else {
                    // Rejecting ends the process.
                    System.exit(0)
                }
            }
        }
    }
}
