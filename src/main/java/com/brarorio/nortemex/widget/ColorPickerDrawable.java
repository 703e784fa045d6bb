/*
 * Draws one of two vertical color picker bars, chosen by mode, from fields of a shared
 * ColorPickerView. Mode 0 paints a tiled checker under a gradient that runs from the picker's
 * selected color to a transparent copy of it. Mode 1 paints a fixed multi-stop gradient. Both
 * modes then draw a marker line split around a centered thumb at a y position read from the
 * picker. The picker fields must be updated before invalidating, so the next draw shows them.
 */
package com.brarorio.nortemex.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.brarorio.nortemex.R;

public final class ColorPickerDrawable extends Drawable {
    public final int mode;
    public final ColorPickerView picker;
    public final Paint paint;
    public final Rect rect;
    /**
     * Holds an int[] of gradient stops in mode 1 and a BitmapShader otherwise; draw casts it by
     * mode, so constructor and draw must pair modes with the same types.
     */
    public final Object shaderOrColors;

    public ColorPickerDrawable(ColorPickerView view, int i) {
        this.mode = i;
        switch (mode) {
            case 1:
                // 色相条的渐变色
                this.picker = view;
                this.paint = new Paint();
                this.rect = new Rect();
                this.shaderOrColors = new int[]{-65536, -65281, -16776961, -16711681, -16711936, -256, -65536};
                return;
            default:
                // 透明度条的棋盘格底纹
                this.picker = view;
                this.paint = new Paint();
                this.rect = new Rect();
                // The checker is decoded once here; REPEAT in both axes lets the small bitmap
                // cover a bar of any size.
                Bitmap decodeResource = BitmapFactory.decodeResource(
                        view.getContext().getResources(), R.drawable.checker
                );
                Shader.TileMode tileMode = Shader.TileMode.REPEAT;
                this.shaderOrColors = new BitmapShader(decodeResource, tileMode, tileMode);
                this.paint.setColor(-1);
                return;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        switch (mode) {
            case 0: {
                int[] iArr = new int[2];
                // Sizes come from picker.alphaView rather than getBounds(), so this mode assumes
                // it is drawn at that view's size.
                int width = picker.alphaView.getWidth();
                int height = picker.alphaView.getHeight();
                // The checker shader is set again on every draw because the gradient below
                // replaces it on the shared paint.
                paint.setShader((BitmapShader) shaderOrColors);
                canvas.drawRect(0.0f, 0.0f, (float) width, (float) height, paint);
                int selectedColor = picker.selectedColor;
                iArr[0] = selectedColor;
                // Masking with 0xffffff clears the alpha byte, so the gradient fades from the
                // selected color at the top to the same RGB fully transparent at the bottom.
                iArr[1] = 0xffffff & selectedColor;
                paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, iArr, null, Shader.TileMode.CLAMP));
                canvas.drawRect(0.0f, 0.0f, (float) width, (float) height, paint);
                // Example: a line bitmap 8 px tall with offset 30 gives a band from y 26 to 34;
                // with width 100 and a thumb 20 px wide the left piece spans x 0 to 40 and the
                // right piece 60 to 100, leaving a gap for the thumb.
                int top = (int) (picker.offset - picker.lineBitmap.getHeight() / 2);
                int i = width / 2;
                int leftEnd = i - picker.thumbBitmap.getWidth() / 2;
                int bottom = (int) (picker.offset + picker.lineBitmap.getHeight() / 2);
                rect.set(0, top, leftEnd, bottom);
                canvas.drawBitmap(picker.lineBitmap, null, rect, null);
                rect.set(picker.thumbBitmap.getWidth() / 2 + i, (int) (picker.offset - picker.lineBitmap.getHeight() / 2), width,
                        (int) (picker.offset + picker.lineBitmap.getHeight() / 2));
                canvas.drawBitmap(picker.lineBitmap, null, rect, null);
                Bitmap thumb = picker.thumbBitmap;
                canvas.drawBitmap(thumb, i - thumb.getWidth() / 2, picker.offset - picker.thumbBitmap.getHeight() / 2, null);
                return;
            }
            default: {
                // This mode sizes itself from its own bounds and places the marker at picker.hue,
                // a y position in pixels.
                int width2 = getBounds().width();
                int height3 = getBounds().height();
                LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, (float) height3, (int[]) shaderOrColors, null, Shader.TileMode.CLAMP);
                paint.setShader(linearGradient);
                canvas.drawRect(0.0f, 0.0f, (float) width2, (float) height3, paint);
                int top = (int) (picker.hue - picker.lineBitmap.getHeight() / 2);
                int i3 = width2 / 2;
                int leftEnd = i3 - picker.thumbBitmap.getWidth() / 2;
                int bottom = (int) (picker.hue + picker.lineBitmap.getHeight() / 2);
                rect.set(0, top, leftEnd, bottom);
                canvas.drawBitmap(picker.lineBitmap, null, rect, null);
                rect.set(picker.thumbBitmap.getWidth() / 2 + i3, (int) (picker.hue - picker.lineBitmap.getHeight() / 2), width2,
                        (int) (picker.hue + picker.lineBitmap.getHeight() / 2));
                canvas.drawBitmap(picker.lineBitmap, null, rect, null);
                Bitmap thumb = picker.thumbBitmap;
                canvas.drawBitmap(thumb, i3 - thumb.getWidth() / 2, picker.hue - picker.thumbBitmap.getHeight() / 2, null);
                return;
            }
        }
    }

    @Override
    public final int getOpacity() {
        switch (mode) {
            case 0:
                // -1 is PixelFormat.TRANSLUCENT, reported for both modes.
                return -1;
            default:
                return -1;
        }
    }

    @Override
    public final void setAlpha(int i) {
        // The given alpha is ignored in every mode; the look depends only on picker fields.
        switch (mode) {
            default:
                return;
        }
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        // Color filters are ignored the same way.
        switch (mode) {
            default:
                return;
        }
    }
}
