/*
 * Turns touches on three picker parts into color updates on a shared ColorPickerView: mode 0
 * handles the hue bar, mode 1 the saturation/value area, and any other mode the alpha bar. Each
 * mode clamps the touch coordinate into its view and stores it as a float on the picker. It then
 * rebuilds the colors that depend on that value, invalidates the affected views and reports
 * outputColor through notifyColorChanged. The values form a chain, where color feeds selectedColor
 * and selectedColor feeds outputColor, so a change near the top redoes every step below it.
 */
package com.brarorio.nortemex.widget;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public final class ColorPickerTouchListener implements View.OnTouchListener {
    public final int mode;
    public final ColorPickerView picker;
    public ColorPickerTouchListener(final ColorPickerView view, int i) {
        this.mode = i;
        this.picker = view;
    }
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0: {
                ColorPickerView colorPickerView = this.picker;
                View alphaView = colorPickerView.alphaView;
                View colorView = colorPickerView.colorView;
                View hueView = colorPickerView.hueView;
                // Action codes 0, 1 and 3 are DOWN, UP and CANCEL: DOWN stops the parent from
                // intercepting so a drag stays on this bar, and UP or CANCEL allows interception
                // again.
                if (motionEvent.getActionMasked() == 0 || motionEvent.getActionMasked() == 1 || motionEvent.getActionMasked() == 3) {
                    hueView.getParent().requestDisallowInterceptTouchEvent(motionEvent.getActionMasked() == 0);
                }
                // The touch y, clamped to 0..height, is stored as picker.hue, which also places
                // the marker in ColorPickerDrawable, then rounded to the nearest pixel for the
                // color math.
                int huePosition = (int) ((colorPickerView.hue = Math.max(0.0f, Math.min(hueView.getHeight(), motionEvent.getY()))) + 0.5f);
                // 色相条按高度分为六段，逐段插值
                float section = hueView.getHeight() / 6.0f;
                float position = huePosition;
                int hueColor;
                if (position < section) {
                    hueColor = Color.rgb(255, 0, (int) (position / section * 255.0f));
                } else {
                    float section2 = 2.0f * section;
                    if (position < section2) {
                        hueColor = Color.rgb((int) ((1.0f - (position - section) / section) * 255.0f), 0, 255);
                    } else {
                        float section3 = 3.0f * section;
                        if (position < section3) {
                            hueColor = Color.rgb(0, (int) ((position - section2) / section * 255.0f), 255);
                        } else {
                            float section4 = 4.0f * section;
                            if (position < section4) {
                                hueColor = Color.rgb(0, 255, (int) ((1.0f - (position - section3) / section) * 255.0f));
                            } else {
                                float section5 = 5.0f * section;
                                hueColor = position < section5 ? Color.rgb((int) ((position - section4) / section * 255.0f), 255, 0)
                                        : Color.rgb(255, (int) ((1.0f - (position - section5) / section) * 255.0f), 0);
                            }
                        }
                    }
                }
                // Only the pure hue is stored here; saturation and value are applied in the next
                // step.
                colorPickerView.color = hueColor;
                hueView.invalidate();
                int saturation = (int) (colorPickerView.saturation + 0.5f);
                int value = (int) (colorPickerView.value + 0.5f);
                int width = colorPickerView.colorView.getWidth();
                int height = colorView.getHeight();
                // The hue is mixed with -1 by saturation/width, and that result is mixed with
                // -16777216 by value/height, using the last stored saturation and value.
                colorPickerView.selectedColor = ColorPickerView.mixColors(-16777216,
                        ColorPickerView.mixColors(colorPickerView.color, -1, (float) saturation / width),
                        (float) value / height);
                colorView.invalidate();
                alphaView.invalidate();
                // The rounded alpha position and the alpha bar height go to applyAlpha, and its
                // result is both stored and reported.
                colorPickerView.notifyColorChanged(colorPickerView.outputColor = ColorPickerView.applyAlpha(colorPickerView,
                        colorPickerView.selectedColor, (int) (colorPickerView.offset + 0.5f), alphaView.getHeight()));
                // Returning true consumes DOWN, so later MOVE events keep arriving here.
                return true;
            }
            case 1: {
                ColorPickerView colorPickerView2 = this.picker;
                View alphaView2 = colorPickerView2.alphaView;
                View colorView2 = colorPickerView2.colorView;
                if (motionEvent.getActionMasked() == 0 || motionEvent.getActionMasked() == 1 || motionEvent.getActionMasked() == 3) {
                    colorView2.getParent().requestDisallowInterceptTouchEvent(motionEvent.getActionMasked() == 0);
                }
                // Saturation follows x and value follows y, each clamped to the area's size in
                // pixels.
                colorPickerView2.saturation = Math.max(0.0f, Math.min(colorView2.getWidth(), motionEvent.getX()));
                colorPickerView2.value = Math.max(0.0f, Math.min(colorView2.getHeight(), motionEvent.getY()));
                int saturation2 = (int) (colorPickerView2.saturation + 0.5f);
                int value2 = (int) (colorPickerView2.value + 0.5f);
                int width2 = colorPickerView2.colorView.getWidth();
                int height2 = colorView2.getHeight();
                colorPickerView2.selectedColor = ColorPickerView.mixColors(-16777216,
                        ColorPickerView.mixColors(colorPickerView2.color, -1, (float) saturation2 / width2),
                        (float) value2 / height2);
                // The hue bar is unchanged, so only this area and the alpha bar, whose gradient
                // uses selectedColor, redraw.
                colorView2.invalidate();
                alphaView2.invalidate();
                colorPickerView2.notifyColorChanged(colorPickerView2.outputColor = ColorPickerView.applyAlpha(colorPickerView2,
                        colorPickerView2.selectedColor, (int) (colorPickerView2.offset + 0.5f), alphaView2.getHeight()));
                return true;
            }
            default: {
                ColorPickerView colorPickerView3 = this.picker;
                View alphaView3 = colorPickerView3.alphaView;
                if (motionEvent.getActionMasked() == 0 || motionEvent.getActionMasked() == 1 || motionEvent.getActionMasked() == 3) {
                    alphaView3.getParent().requestDisallowInterceptTouchEvent(motionEvent.getActionMasked() == 0);
                }
                // Only the alpha position changes, so selectedColor is reused as it is and only
                // the alpha bar redraws.
                colorPickerView3.offset = Math.max(0.0f, Math.min(alphaView3.getHeight(), motionEvent.getY()));
                alphaView3.invalidate();
                colorPickerView3.notifyColorChanged(colorPickerView3.outputColor = ColorPickerView.applyAlpha(colorPickerView3,
                        colorPickerView3.selectedColor, (int) (colorPickerView3.offset + 0.5f), alphaView3.getHeight()));
                return true;
            }
        }
    }
}
