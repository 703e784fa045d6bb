/*
 * Image crop widget. setSourceBitmap stores the bitmap and posts a task, and layoutSourceBitmap
 * fits the bitmap centred in the view as imageRect, starting cropRect inset by a tenth on each
 * side. onDraw dims the view and draws the bitmap only inside cropRect, while onTouchEvent drags a
 * corner or the whole rectangle within imageRect. getCroppedBitmap maps cropRect from view pixels
 * to bitmap pixels and cuts that region out.
 */
package com.brarorio.nortemex.widget.dialog;

import app.dispatch.TaskRunnable2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class CropOverlayView extends View {
    public final Paint borderPaint;
    public final Paint handlePaint;
    public final Paint overlayPaint;
    public final Paint bitmapPaint;
    public final RectF cropRect = new RectF();
    public final RectF imageRect = new RectF();
    public Bitmap sourceBitmap;
    /**
     * -1 when no drag is active; 0 to 3 for the top-left, top-right, bottom-left and bottom-right
     * corners; 4 to move the whole rectangle.
     */
    public int dragMode = -1;
    /**
     * The smallest width or height, in view pixels, that a corner drag may leave.
     */
    public final float minSize = 100.0f;
    /**
     * Position of the previous touch event; each move applies only the change since then.
     */
    public float lastTouchX;
    public float lastTouchY;

    public CropOverlayView(Context context, AttributeSet attr) {
        super(context, attr, 0);
        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.WHITE);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(3.0f);

        this.handlePaint = new Paint();
        this.handlePaint.setColor(Color.WHITE);
        this.handlePaint.setStyle(Paint.Style.FILL);

        this.overlayPaint = new Paint();
        this.overlayPaint.setColor(Color.parseColor("#80000000"));

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);
    }
    /**
     * Static entry point that lets code outside the class run the private layout step.
     */
    public static void applySourceBitmapLayout(CropOverlayView cropOverlayView) {
        cropOverlayView.layoutSourceBitmap();
    }
    public static float distance(float x1, float y1, float x2, float y2) {
        // Computes Euclidean distance between two points
        float dx = x1 - x2;
        double dy = y1 - y2;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }
    /**
     * No sizes are read here; the posted task runs later from the view's message queue, and
     * layoutSourceBitmap needs getWidth and getHeight, which are zero before layout.
     */
    public final void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        post(new TaskRunnable2(10, this));
    }

    /**
     * Fits the bitmap at a single scale and centres it. For a 1000x800 view and a 2000x1000
     * bitmap, scale is min(0.5, 0.8) = 0.5, giving 1000x500 and imageRect (0, 150, 1000, 650).
     * Insets of 100 and 50 then give cropRect (100, 200, 900, 600). Without a bitmap it only
     * redraws.
     */
    private void layoutSourceBitmap() {
        if (this.sourceBitmap != null) {
            float viewW = getWidth();
            float viewH = getHeight();
            float imgW = sourceBitmap.getWidth();
            float imgH = sourceBitmap.getHeight();
            float scale = Math.min(viewW / imgW, viewH / imgH);
            float scaledW = imgW * scale;
            float scaledH = imgH * scale;
            float left = (viewW - scaledW) / 2.0f;
            float top = (viewH - scaledH) / 2.0f;
            imageRect.set(left, top, left + scaledW, top + scaledH);
            float margin = scaledW * 0.1f;
            float marginY = scaledH * 0.1f;
            cropRect.set(left + margin, top + marginY, (left + scaledW) - margin, (top + scaledH) - marginY);
        }
        invalidate();
    }

    public final Bitmap getCroppedBitmap() {
        if (sourceBitmap == null) {
            return null;
        }
        // Bitmap pixels per view pixel on each axis; 2000 / 1000 = 2 in the layout example.
        float scaleX = (float)sourceBitmap.getWidth() / imageRect.width();

        float scaleY = (float)sourceBitmap.getHeight() / imageRect.height();

        int cropX = (int)((cropRect.left - imageRect.left) * scaleX);
        int cropY = (int)((cropRect.top - imageRect.top) * scaleY);
        // cropW and cropH hold the right and bottom edges in bitmap pixels, not sizes: (900 - 0) *
        // 2 = 1800 and (600 - 150) * 2 = 900, against cropX 200 and cropY 100.
        int cropW = (int)((cropRect.right - imageRect.left) * scaleX);
        int cropH = (int)((cropRect.bottom - imageRect.top) * scaleY);

        // Returns null when the mapped rectangle has no width or height.
        if ((cropW - cropX) <= 0 || (cropH - cropY) <= 0) {
            return null;
        }

        // The edges are clamped to the bitmap bounds before cutting; the example yields a 1600x800
        // region starting at (200, 100).
        int clampedX = Math.max(0, cropX);
        int clampedY = Math.max(0, cropY);

        int clampedRight = Math.min(sourceBitmap.getWidth(), cropW);

        Bitmap bitmap = null;
        int w = clampedRight - clampedX;
        int h = Math.min(sourceBitmap.getHeight(), cropH) - clampedY;

        if (w > 0 && h > 0) {
            // Create cropped bitmap
            bitmap = Bitmap.createBitmap(sourceBitmap, clampedX, clampedY, w, h);
        }

        return bitmap;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (sourceBitmap == null) {
            return;
        }

        // Outside cropRect only this dim layer shows, because the bitmap is drawn only inside the
        // clip.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), overlayPaint);

        // save and restore scope the clip, so the border and handles drawn afterwards are not cut
        // off at cropRect.
        canvas.save();
        canvas.clipRect(cropRect);
        Bitmap bitmap = sourceBitmap;
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        canvas.restore();

        canvas.drawRect(cropRect, borderPaint);

        // Handles are drawn with radius 20, but touches within 40 of a corner grab them.
        float handleRadius = 20f;

        float left = cropRect.left;
        float top = cropRect.top;
        Paint handlePaint2 = handlePaint;
        canvas.drawCircle(left, top, handleRadius, handlePaint2);
        canvas.drawCircle(cropRect.right, cropRect.top, handleRadius, handlePaint2);
        canvas.drawCircle(cropRect.left, cropRect.bottom, handleRadius, handlePaint2);
        canvas.drawCircle(cropRect.right, cropRect.bottom, handleRadius, handlePaint2);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // Actions 0, 1, 2 and 3 are MotionEvent down, up, move and cancel.
        switch (event.getAction()) {
            case 0:
                lastTouchX = touchX;
                lastTouchY = touchY;
                int touchTarget = -1;
                // Corners are tested in this order before the interior, so a touch near two
                // corners grabs the one listed first.
                if (distance(touchX, touchY, cropRect.left, cropRect.top) < 40.0f) {
                    touchTarget = 0;
                } else if (distance(touchX, touchY, cropRect.right, cropRect.top) < 40.0f) {
                    touchTarget = 1;
                } else if (distance(touchX, touchY, cropRect.left, cropRect.bottom) < 40.0f) {
                    touchTarget = 2;
                } else if (distance(touchX, touchY, cropRect.right, cropRect.bottom) < 40.0f) {
                    touchTarget = 3;
                } else if (cropRect.contains(touchX, touchY)) {
                    touchTarget = 4;
                }

                dragMode = touchTarget;
                // Returning false for a touch outside the rectangle and handles declines the
                // gesture, so no move events follow for it.
                return touchTarget != -1;
            case 1:
            case 3:
                dragMode = -1;
                return true;
            case 2:
                float deltaX = touchX - lastTouchX;
                float deltaY = touchY - lastTouchY;

                switch (dragMode) {
                    case 0: // Top-Left
                        // Each corner moves by the offset, then is held at least minSize from the
                        // opposite edges and inside imageRect. For top-left with left 100, right
                        // 900 and deltaX 850: min(950, 800) = 800, then max(800, 0) = 800.
                        cropRect.set(
                                Math.max(Math.min(cropRect.left + deltaX, cropRect.right - minSize), imageRect.left),
                                Math.max(Math.min(cropRect.top + deltaY, cropRect.bottom - minSize), imageRect.top),
                                cropRect.right,
                                cropRect.bottom
                        );
                        break;
                    case 1: // Top-Right
                        cropRect.set(
                                cropRect.left,
                                Math.max(Math.min(cropRect.top + deltaY, cropRect.bottom - minSize), imageRect.top),
                                Math.min(Math.max(cropRect.right + deltaX, cropRect.left + minSize), imageRect.right),
                                cropRect.bottom
                        );
                        break;
                    case 2: // Bottom-Left
                        cropRect.set(
                                Math.max(Math.min(cropRect.left + deltaX, cropRect.right - minSize), imageRect.left),
                                cropRect.top,
                                cropRect.right,
                                Math.min(Math.max(cropRect.bottom + deltaY, cropRect.top + minSize), imageRect.bottom)
                        );
                        break;
                    case 3: // Bottom-Right
                        cropRect.set(
                                cropRect.left,
                                cropRect.top,
                                Math.min(Math.max(cropRect.right + deltaX, cropRect.left + minSize), imageRect.right),
                                Math.min(Math.max(cropRect.bottom + deltaY, cropRect.top + minSize), imageRect.bottom)
                        );
                        break;
                    case 4: // Move entire rectangle
                        // Shifts all four edges, then slides back any side that leaves imageRect
                        // while keeping the width and height. With left 100, right 900 and deltaX
                        // -150, left would be -50, so left becomes 0 and right 800.
                        float newLeft = cropRect.left + deltaX;
                        float newTop = cropRect.top + deltaY;
                        float newRight = cropRect.right + deltaX;
                        float newBottom = cropRect.bottom + deltaY;

                        if (newLeft < imageRect.left) {
                            newLeft = imageRect.left;
                            newRight = newLeft + cropRect.width();
                        }
                        if (newTop < imageRect.top) {
                            newTop = imageRect.top;
                            newBottom = newTop + cropRect.height();
                        }
                        if (newRight > imageRect.right) {
                            newRight = imageRect.right;
                            newLeft = newRight - cropRect.width();
                        }
                        if (newBottom > imageRect.bottom) {
                            newBottom = imageRect.bottom;
                            newTop = newBottom - cropRect.height();
                        }

                        cropRect.set(newLeft, newTop, newRight, newBottom);
                        break;
                }

                lastTouchX = touchX;
                lastTouchY = touchY;

                invalidate();
                return true;
        }
        return true;
    }
}
