package com.brarorio.nortemex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.home.CallbackDispatcher;

import app.handler.CanvasActionHandler;

/**
 * Colour picker of the colour dialog: a hue strip, a saturation/value square and an alpha strip
 * (ColorPickerTouchListener modes 0, 1 and 2, drawn by ColorPickerDrawable and the square drawable
 * below), three history swatches, the apply-to-all box, the background-image entry and the confirm
 * button (ColorSwatchClickListener mode 1). hue, saturation, value and offset are the marker
 * positions in pixels of their views.
 */
public class ColorPickerView extends LinearLayout {
    public final View hueView;
    public final View colorView;
    public final View alphaView;
    public final TextView titleView;
    public final CompoundButton applyAllView;
    public final View whiteboardBgImageView;
    public final Bitmap lineBitmap;
    public final Bitmap thumbBitmap;

    public float hue;
    public float saturation;
    public float value;
    public float offset;
    /** The pure hue under the hue marker. */
    public int color = Color.RED;
    /** Hue mixed with saturation and value, without the alpha strip. */
    public int selectedColor = Color.BLACK;
    /** selectedColor with the alpha strip applied. */
    public int outputColor = Color.BLACK;

    /** Confirm target (the colour dialog's colorSelect). */
    public CanvasActionHandler actionListener;
    /** Confirm target of the older ActionClickListener. */
    public Object selectionListener;
    /** Told about every colour change while picking. */
    public CallbackDispatcher previewListener;

    private int initialColor = Color.BLACK;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_color_picker, this, true);
        lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_line);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_thumb);
        hueView = findViewById(R.id.color_picker_hue);
        colorView = findViewById(R.id.color_picker_sv);
        alphaView = findViewById(R.id.color_picker_alpha);
        titleView = findViewById(R.id.color_picker_title);
        applyAllView = findViewById(R.id.color_picker_apply_all);
        whiteboardBgImageView = findViewById(R.id.color_picker_bg_image);
        hueView.setBackground(new ColorPickerDrawable(this, 1));
        alphaView.setBackground(new ColorPickerDrawable(this, 0));
        colorView.setBackground(new SquareDrawable());
        hueView.setOnTouchListener(new ColorPickerTouchListener(this, 0));
        colorView.setOnTouchListener(new ColorPickerTouchListener(this, 1));
        alphaView.setOnTouchListener(new ColorPickerTouchListener(this, 2));
        findViewById(R.id.color_picker_confirm).setOnClickListener(new ColorSwatchClickListener(this, 1));
        // The markers can only be placed once the strips have their sizes.
        colorView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                placeMarkers();
            }
        });
    }

    /** Channel-wise first * ratio + second * (1 - ratio), alpha included. */
    public static int mixColors(int first, int second, float ratio) {
        float rest = 1.0f - ratio;
        return Color.argb(
                Math.round(Color.alpha(first) * ratio + Color.alpha(second) * rest),
                Math.round(Color.red(first) * ratio + Color.red(second) * rest),
                Math.round(Color.green(first) * ratio + Color.green(second) * rest),
                Math.round(Color.blue(first) * ratio + Color.blue(second) * rest));
    }

    /** The alpha strip is opaque at the top (position 0) and clear at the bottom. */
    public static int applyAlpha(ColorPickerView view, int color, int position, int height) {
        if (height <= 0) {
            return color;
        }
        int alpha = Math.round(255.0f * (1.0f - Math.max(0, Math.min(height, position)) / (float) height));
        return (alpha << 24) | (color & 0xffffff);
    }

    public void notifyColorChanged(int newColor) {
        View preview = findViewById(R.id.color_picker_preview);
        if (preview instanceof ColorView) {
            ((ColorView) preview).setColor(newColor);
        }
        if (previewListener != null) {
            previewListener.onColorSelected(newColor);
        }
    }

    public void setInitialColor(int initial) {
        initialColor = initial;
        selectedColor = initial | 0xff000000;
        outputColor = initial;
        View preview = findViewById(R.id.color_picker_preview);
        if (preview instanceof ColorView) {
            ((ColorView) preview).setColor(initial);
        }
        placeMarkers();
    }

    public void setColorSelect(CanvasActionHandler listener) {
        actionListener = listener;
    }

    public void setColorPreview(CallbackDispatcher listener) {
        previewListener = listener;
    }

    public CompoundButton getIsApplyAll() {
        return applyAllView;
    }

    public View getWhiteboardBgImage() {
        return whiteboardBgImageView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Puts the three markers where the initial colour lies. */
    private void placeMarkers() {
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        color = Color.HSVToColor(new float[]{hsv[0], 1.0f, 1.0f});
        // The strip runs red, magenta, blue, cyan, green, yellow, red from the top.
        hue = ((360.0f - hsv[0]) % 360.0f) / 360.0f * hueView.getHeight();
        saturation = hsv[1] * colorView.getWidth();
        value = (1.0f - hsv[2]) * colorView.getHeight();
        offset = (1.0f - Color.alpha(initialColor) / 255.0f) * alphaView.getHeight();
        hueView.invalidate();
        colorView.invalidate();
        alphaView.invalidate();
    }

    /** The saturation/value square: white to the hue across, darkening to black downwards. */
    private final class SquareDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width();
            float h = getBounds().height();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, color, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(saturation, value, 12, paint);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(saturation, value, 15, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
