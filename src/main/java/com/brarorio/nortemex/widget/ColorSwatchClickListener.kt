/*
 * Turns a swatch click into a color change. Mode 0 copies the clicked view's color into the picker
 * and notifies it. Any other mode splits the output color into 0–1 float channels and sends them
 * to the native renderer and to activity state chosen by the color dialog's tag. It then appends
 * the color to that tag's history and dismisses the dialog.
 */
package com.brarorio.nortemex.widget

import android.graphics.Color
import android.view.View
import background.BackgroundType
import com.brarorio.nortemex.NorteMexNative
import overlay.RangeCircleSelectView
import app.handler.CanvasActionHandler

/**
 * Mode 0 selects the clicked swatch's color; any other mode applies the
 * picker's output color, alpha included, to the activity and records it in the dialog's history.
 */
class ColorSwatchClickListener(
    private val picker: ColorPickerView,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // The clicked view must be a ColorView. Its color becomes the output color too, so
                // both fields agree after a swatch pick.
                picker.selectedColor = (v as ColorView).color
                picker.outputColor = picker.selectedColor
            }
            else -> {
            }
        }
        when (mode) {
            0 -> picker.notifyColorChanged(picker.selectedColor)
            else -> {
                // Nothing happens when no action listener is set. The listener is used as a
                // CanvasActionHandler to reach the activity.
                picker.actionListener?.let { colorActionListener ->

                    colorActionListener as CanvasActionHandler

                    val activity = colorActionListener.activity

                    val color = picker.outputColor

                    // Each 0–255 channel is scaled to 0.0–1.0 for the native calls; for example,
                    // alpha 128 gives 128/255 ≈ 0.502.
                    val opacity = Color.alpha(color) * 1.0f / 255.0f
                    val red = Color.red(color) * 1.0f / 255.0f
                    val green = Color.green(color) * 1.0f / 255.0f
                    val blue = Color.blue(color) * 1.0f / 255.0f

                    when {
                        // A tag matching none of the three cases skips this step, but the color is
                        // still recorded and the dialog dismissed.
                        activity.colorDialog().tag.equals("color_paint") -> {
                            activity.brushConfig.currColorInt = color
                            NorteMexNative.glPaintColor(opacity, red, green, blue)

                            // applyAllChecked rewrites every stored stroke with the new color;
                            // otherwise existing data is only redrawn.
                            if (activity.colorDialog().applyAllChecked) {
                                activity.whiteboardView.updateAndDrawAllData(color)
                            } else {
                                activity.whiteboardView.drawAllData()
                            }
                        }
                        // The background type is switched to a plain color fill before the native
                        // call, and the background swatch is refreshed afterwards.
                        activity.colorDialog().tag.equals("color_bg") -> {
                            activity.backgroundConfig.currColorInt = color
                            activity.backgroundConfig.currType =
                                BackgroundType.ColorFill
                            NorteMexNative.glSetBackgroundColor(opacity, red, green, blue)

                            activity.updateBgSwatch()
                        }

                        activity.colorDialog().tag.equals("color_paint_range") -> {
                            activity.apply {
                                // The selected entity must be a RangeCircleSelectView with a
                                // non-null center.
                                val radius = (this.selectedEntity as RangeCircleSelectView).circleRadius
                                val center = (this.selectedEntity as RangeCircleSelectView).circleCenterPoint
                                whiteboardView.updateDrawRange(color, center!!, radius)
                            }
                        }

                    }

                    val fragment = activity.colorDialog()
                    val history = fragment.colorHistory
                    // History is keyed by dialog tag, so paint, background and range colors are
                    // kept apart. A missing list is created and stored under that tag.
                    var colorList = history?.get(fragment.tag) as ArrayList<Int>?
                    if (colorList == null) {
                        colorList = ArrayList()
                        history!![fragment.tag] = colorList
                    }

                    // Repeats are not filtered. For example, after a, b, c, adding d drops a.
                    colorList.add(color)

                    // only the three most recent colors are kept
                    if (colorList.size > 3)
                        colorList.removeAt(0)

                    // Only this mode dismisses the dialog; mode 0 leaves it open.
                    activity.colorDialog().dismiss()
                }
            }
        }
    }
}
