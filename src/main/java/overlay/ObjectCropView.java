/*
 * Draws a dashed crop frame inside a fixed 50-pixel margin, with a check bitmap on its top-left
 * corner and a zoom bitmap on its bottom-right, and reacts to taps on the check corner. Such a tap
 * goes from the sticker delegate back to the owning ObjectItemView, then through its range
 * callback to the activity. It marks the payload item's crop view as animating and asks the object
 * image list to clip against the item's selection bounds. While animating is set, each onDraw
 * advances a highlight around the frame and invalidates again, so drawing repeats as long as the
 * flag stays set.
 */
package overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.ObjectImageListView;

import java.util.Random;

import app.handler.CallbackRelay;
import app.gallery.StickerEventDelegate;
import kotlin.jvm.internal.Intrinsics;

// Crop frame with a check handle at the top left, a zoom handle at the bottom right and a tracing highlight while animating
public final class ObjectCropView extends InnerView {

    public final ObjectItemView container;
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float gridStroke = 0f;
    public InnerInterestDelegate innerInterestEventDelegate;
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float highlightStroke = 0f;
    /**
     * Set once on the first draw from the handleSize of that moment; later size changes leave it
     * in place.
     */
    public RectF checkDestRect;
    public Rect checkSrcRect;
    public Bitmap checkBitmap;
    public Rect zoomSrcRect;
    /**
     * Margin in raw pixels, not density-scaled, between the view edge and the frame on every side.
     */
    public final float inset = 50f;
    /**
     * Stays 1 until the first onDraw sets it to the dp30 dimension, so taps and hit tests before
     * that use a one-pixel handle.
     */
    public float handleSize = 1f;
    public boolean animating = false;
    /**
     * Fraction of the frame traced so far, from 0 to 1; it only advances while animating is true.
     */
    public float progress = 0f;
    public Bitmap zoomBitmap;

    public float getInset() {
        return inset;
    }

    public void setInnerInterestEventDelegate(InnerInterestDelegate innerInterestDelegate) {
        this.innerInterestEventDelegate = innerInterestDelegate;
    }

    /**
     * Fully opaque color with three random channels, drawn from a new Random on each call.
     */
    private int getRandomColor() {
        Random rnd = new Random();
        return Color.argb(255,
                rnd.nextInt(256),
                rnd.nextInt(256),
                rnd.nextInt(256)
        );
    }

    /**
     * Same as getRandomColor but with alpha 249 of 255, so nearly opaque.
     */
    private int getRandomTransColor() {
        Random rnd = new Random();
        return Color.argb(249,
                rnd.nextInt(256),
                rnd.nextInt(256),
                rnd.nextInt(256)
        );
    }

    /**
     * Each instance gets its own random grid and highlight colors; both strokes use the dp3
     * dimension.
     */
    public ObjectCropView(ObjectItemView objectItemView, Context context) {
        super(objectItemView, context);
        container = objectItemView;
        new Paint(Paint.ANTI_ALIAS_FLAG);
        new RectF();
        gridPaint.setColor(getRandomColor());
        gridPaint.setStrokeWidth(gridStroke = getResources().getDimension(R.dimen.dp3));
        gridPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(getRandomTransColor());
        highlightPaint.setStrokeWidth(highlightStroke = getResources().getDimension(R.dimen.dp3));
        highlightPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void onHandleTap(float x, float y) {
        // hit stays 0 unless the tap lies above and left of the check handle's far corner, so an
        // objectId of 0 also means no action. The test has no lower bound, so taps in the margin
        // count too.
        int hit = 0;
        if (x < inset + handleSize && y < inset + handleSize) {
            hit = container.objectId;
        }
        if (hit != 0) {
            InnerInterestDelegate d = innerInterestEventDelegate;
            if (d != null) {
                // When the delegate came from ObjectItemView.createInnerView, its owner is the
                // container, so the ids match.
                ObjectItemView objectItemView = (ObjectItemView) ((StickerEventDelegate) d).owner;
                if (hit == objectItemView.objectId) {
                    OverlayCallback rangeEventDelegate = objectItemView.rangeEventDelegate;
                    if (rangeEventDelegate != null) {
                        SelectionBounds bounds = objectItemView.getSelectionBounds();
                        // Converts position-and-size bounds to a Rect by truncation; e.g. left
                        // 50.7 and width 700.4 give left 50 and right 751.
                        Rect highlightRect = new Rect((int) bounds.left, (int) bounds.top, (int) (bounds.left + bounds.width), (int) (bounds.top + bounds.height));
                        CallbackRelay relay = (CallbackRelay) rangeEventDelegate;
                        NorteMexActivity activity = (NorteMexActivity) relay.owner;
                        RangeSelectable item = (ObjectItemView) relay.payload;
                        // The flag is set on the crop view of the relay's payload item, which
                        // starts the highlight loop in onDraw.
                        ObjectCropView crop = (ObjectCropView) item.innerView;
                        crop.animating = true;
                        ObjectImageListView list = activity.objectImageList;
                        if (list != null) {
                            list.clipObjects(highlightRect);
                        } else {
                            // Follows Kotlin's uninitialized-property check: a missing list view
                            // throws instead of skipping the clip.
                            Intrinsics.throwUninitializedPropertyAccessException("object_image_list_view");
                            throw null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final int hitTest(float x, float y) {
        // Code 2 covers any point right of and below the zoom handle's top-left corner, including
        // the margin beyond the frame; every other point gives 3, so this view returns no other
        // code.
        float maxX = (float) getWidth() - inset * 1f;
        float maxY = (float) getHeight() - inset * 1f;
        float size = handleSize;
        if (x > maxX - size && y > maxY - size) {
            return 2;
        }
        return 3;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = inset;
        float drawW = (float) getWidth() - pad * 2f;
        float drawH = (float) getHeight() - pad * 2f;
        // Set on every draw, so the tap and hit tests use the real handle size only after the view
        // has drawn once.
        handleSize = getResources().getDimension(R.dimen.dp30);
        if (checkBitmap == null) {
            checkBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.animate_object_clip_check)).getBitmap();
            int xf = (int) getResources().getDimension(R.dimen.dp7);
            // The source rects trim dp7 from each side of the check bitmap and dp3 from each side
            // of the zoom bitmap before scaling into the handle square.
            checkSrcRect = new Rect(xf, xf, checkBitmap.getWidth() - xf, checkBitmap.getHeight() - xf);
            checkDestRect = new RectF(pad, pad, pad + handleSize, pad + handleSize);
        }
        if (zoomBitmap == null) {
            int xf = (int) getResources().getDimension(R.dimen.dp3);
            zoomBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.animate_object_clip_zoom)).getBitmap();
            zoomSrcRect = new Rect(xf, xf, zoomBitmap.getWidth() - xf, zoomBitmap.getHeight() - xf);
        }
        canvas.drawBitmap(checkBitmap, checkSrcRect, checkDestRect, null);
        float right = pad + drawW;
        float bottom = pad + drawH;
        RectF zoomDest = new RectF(right - handleSize, bottom - handleSize, right, bottom);
        canvas.drawBitmap(zoomBitmap, zoomSrcRect, zoomDest, null);
        // Each edge is split into 35 equal cells; e.g. an 800-pixel-wide view gives drawW 700 and
        // cellH 20, so top and bottom dashes start at x 50, 70 up to 750.
        float cellH = drawW / 35f;
        float cellV = drawH / 35f;
        // i runs from 0 to 35, 36 positions; p and stroke are reassigned at the top of each pass
        // and still hold gridPaint and gridStroke for the side-dash loop below.
        int i = 0;
        Paint p;
        float stroke;
        while (true) {
            p = gridPaint;
            stroke = gridStroke;
            if (i > 35) break;
            float sx = pad + i * cellH;
            float ex = sx + stroke;
            float sy = pad + stroke;
            // Top dashes skip positions over the check handle and any dash whose end would pass
            // the right edge.
            if (sx > pad + handleSize && ex < pad + drawW) {
                canvas.drawRect(sx, pad, ex, sy, p);
            }
            float sy2 = pad + (drawH - stroke);
            float ey2 = sy2 + stroke;
            // Bottom dashes stop before the zoom handle; only the right side is tested, so the
            // dash at x equal to pad is still drawn.
            if (sx < right - handleSize) {
                canvas.drawRect(sx, sy2, ex, ey2, p);
            }
            i++;
        }
        // j from 1 to 34 leaves out the two ends, which lie on the top and bottom rows; the left
        // column skips the check handle and the right column skips the zoom handle.
        for (int j = 1; j < 35; j++) {
            float sy = pad + j * cellV;
            float ex = pad + stroke;
            float ey = sy + stroke;
            if (sy > pad + handleSize && ey < pad + drawH) {
                canvas.drawRect(pad, sy, ex, ey, p);
            }
            float sx3 = pad + (drawW - stroke);
            float ex3 = sx3 + stroke;
            if (ey < bottom - handleSize) {
                canvas.drawRect(sx3, sy, ex3, ey, p);
            }
        }
        if (animating) {
            // Adding 0.015 per frame wraps on the 67th frame, since 67 × 0.015 = 1.005 exceeds 1,
            // so one lap takes 67 draws.
            progress += 0.015f;
            if (progress > 1f) progress = 0f;
            // perimeter holds half the frame's perimeter, while traced runs over the whole one;
            // e.g. drawW 700 and drawH 500 give perimeter 1200 and traced up to 2400.
            float perimeter = drawW + drawH;
            float traced = (perimeter * 2f) * progress;
            p = highlightPaint;
            float hStroke = highlightStroke;

            // The branches trace the top edge left to right, the right edge downward, the bottom
            // edge right to left, then the left edge upward, and draw completed edges in full.
            if (traced < drawW) {
                canvas.drawRect(pad, pad, pad + hStroke + traced, pad + hStroke, p);
            } else if (traced < perimeter) {
                canvas.drawRect(pad, pad, pad + hStroke + drawW, pad + hStroke, p);
                float extra = traced - drawW;
                canvas.drawRect(pad + drawW - hStroke, pad, pad + drawW - hStroke + hStroke, pad + extra, p);
            } else if (traced < drawW * 2f + drawH) {
                canvas.drawRect(pad, pad, pad + hStroke + drawW, pad + hStroke, p);
                canvas.drawRect(pad + drawW - hStroke, pad, pad + drawW, pad + drawH, p);
                // extra shrinks from drawW to 0 across this stretch; with drawW 700, drawH 500 and
                // traced 1500, extra is 400, so the bottom bar spans the right 300 pixels.
                float extra = drawW * 2f + drawH - traced;
                canvas.drawRect(pad + extra, pad + drawH - hStroke, right, bottom, p);
            } else {
                canvas.drawRect(pad, pad, pad + hStroke + drawW, pad + hStroke, p);
                canvas.drawRect(pad + drawW - hStroke, pad, pad + drawW, pad + drawH, p);
                canvas.drawRect(pad, pad + drawH - hStroke, pad + drawW, pad + drawH, p);
                // The left bar grows upward from the bottom; at traced 2100 in the same example
                // its top lies 300 - hStroke below pad.
                canvas.drawRect(pad, pad + (perimeter * 2f - traced - hStroke), pad + hStroke, pad + drawH, p);
            }
            // Requests another frame, which keeps the highlight moving as long as animating stays
            // true.
            invalidate();
        }
    }
}
