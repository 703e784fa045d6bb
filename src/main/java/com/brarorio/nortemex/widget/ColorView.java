/*
 * Draws a colour swatch as a rounded rectangle. A tiled checker bitmap sits behind a fill of the
 * current colour, so translucent colours show the checker through. The swatch has a black outer
 * ring and a white inner ring. setColor stores the colour and invalidates the view, so onDraw
 * repaints with it.
 */
package com.brarorio.nortemex.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.brarorio.nortemex.R;

public class ColorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path  path  = new Path();
    public final RectF rect  = new RectF();

    public int    color;
    /**
     * Built once from the checker drawable and tiled in both directions, so it fills a view of any
     * size.
     */
    public final BitmapShader checkerShader;

    public ColorView(Context context, AttributeSet attr) {
        super(context, attr);
        checkerShader = new BitmapShader(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.checker),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public int getColor() {
        return color;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Example for a 200 x 100 view: minSize is 50 and outset is 10. Every rectangle below uses
        // minSize as its corner radius.
        int minSize = Math.min(width, height) / 2;
        int outset = minSize / 5;
        path.reset();
        // The checker is clipped to (9, 9, 191, 91), so it only shows inside the rounded shape.
        rect.set(outset - 1, outset - 1, width - outset + 1, height - outset + 1);
        path.addRoundRect(rect, minSize, minSize, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(checkerShader);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);
        // Restoring drops the clip and lets the later shapes draw over the full area.
        canvas.restore();
        paint.setShader(null);
        paint.setColor(color);
        // The colour fill is one pixel larger on each side than the clip, (8, 8, 192, 92) in the
        // example, so it covers the checker's edge.
        rect.set(outset - 2, outset - 2, width - outset + 2, height - outset + 2);
        canvas.drawRoundRect(rect, minSize, minSize, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) outset / 2);
        paint.setColor(Color.BLACK);
        // In the example the black ring is 5 wide, centred on (2.5, 2.5, 197.5, 97.5).
        rect.set((float) outset / 4, (float) outset / 4, width - (float) outset / 4, height - (float) outset / 4);
        canvas.drawRoundRect(rect, minSize, minSize, paint);
        paint.setColor(Color.WHITE);
        // In the example the white ring is centred on (8.5, 8.5, 191.5, 91.5). It is drawn last,
        // so it overlaps the inner edge of the black ring and the rim of the colour fill.
        rect.set((float) outset * 3 / 4 + 1, (float) outset * 3 / 4 + 1, width - (float) outset * 3 / 4 - 1,
                height - (float) outset * 3 / 4 - 1);
        canvas.drawRoundRect(rect, minSize, minSize, paint);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
