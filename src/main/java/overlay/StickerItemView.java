/*
 * Draggable, rotatable sticker overlay that decodes its image from imagePath on demand and keeps a
 * scaled and rotated copy cached by scale and rotation. It positions itself so that layoutSize is
 * centred on center. A drag moves center by the finger delta divided by the current scale once a
 * distance threshold is passed. At most once per 100 ms it forwards the new centre and scale to
 * the entity listener. StickerHandleView reads its padding and bitmap through the two static
 * accessors.
 */
package overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;

import app.gallery.StickerEventDelegate;

// sync every 100 ms
public final class StickerItemView extends RangeSelectable {

    public EditEventDelegate editEventDelegate;
    public int anchor;
    public int objectId;
    public int ownerId;
    public String imagePath;
    public Bitmap stickerBitmap;      // pristine bitmap
    public Bitmap scaledBitmap;        // cached
    /**
     * The scale and rotation at which scaledBitmap was built, compared with exact float equality
     * to decide reuse.
     */
    public float cachedScale;
    public float cachedRotation;
    public float innerPadding;
    public LayoutSize layoutSize;
    /**
     * Time of the last listener notification in milliseconds; 0 lets the first qualifying drag
     * notify at once.
     */
    public long lastNotifyTime = 0L;

    public StickerItemView(Context context, CirclePoint center) {
        super(context, center);
    }

    private Bitmap getSticker() {
        try {
            // Decodes again after a recycle as well as on first use; decodeFile returns null for
            // an unreadable file, and that null is returned.
            if (stickerBitmap == null || stickerBitmap.isRecycled()) {
                stickerBitmap = BitmapFactory.decodeFile(imagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stickerBitmap;
    }

    @Override
    public final InnerView createInnerView() {
        StickerHandleView stickerHandleView = new StickerHandleView(this, getContext());
        stickerHandleView.setInnerInterestEventDelegate(new StickerEventDelegate(this));
        return stickerHandleView;
    }

    public int getAnchor() {
        return anchor;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setEditEventDelegate(EditEventDelegate editEventDelegate) {
        this.editEventDelegate = editEventDelegate;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }

    public void setObjectId(int id) {
        this.objectId = id;
    }

    public int getObjectId() {
        return objectId;
    }

    public LayoutSize getLayoutSize() {
        return layoutSize;
    }

    public Bitmap getScaledBitmap() {
        // Reuse needs a cached bitmap with both values unchanged; any change rebuilds from the
        // unscaled original, not from the cached copy.
        if (scaledBitmap != null && cachedScale == getScale() && cachedRotation == getRotation()) {
            return scaledBitmap;
        }
        Matrix transform = new Matrix();
        transform.postScale(getScale(), getScale());
        transform.postRotate(getRotation());
        // A sticker that can't be read gives null. Scale comes first, then rotation: a 200 by 100
        // image at scale 1.5 and 90 degrees becomes 150 by 300.
        Bitmap sticker = getSticker();
        if (sticker == null) {
            return null;
        }
        // Filtering set to true smooths the resampling.
        scaledBitmap = Bitmap.createBitmap(sticker, 0, 0, sticker.getWidth(), sticker.getHeight(), transform, true);
        cachedScale = getScale();
        cachedRotation = getRotation();
        return scaledBitmap;
    }

    @Override
    public SelectionBounds getSelectionBounds() {
        float scale = getScale();
        float width = layoutSize.width;
        float height = layoutSize.height;
        double x = center.x;
        double y = center.y;
        // The corner comes from the centre minus half of the unscaled size, the extent is scaled,
        // and all values are truncated to int; e.g. layout 300 by 200, centre (500, 400) and scale
        // 2 give (350, 300, 600, 400).
        return new SelectionBounds((int) (x - width / 2.0f), (int) (y - height / 2.0f), (int) (width * scale), (int) (height * scale));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        InnerView innerView = this.innerView;
        if (innerView != null) {
            StickerHandleView stickerHandleView = (StickerHandleView) innerView;
            if (stickerHandleView.deleteBitmap != null && !stickerHandleView.deleteBitmap.isRecycled()) {
                // Nulled, not recycled: the bitmaps belong to the shared drawables, and the handle
                // view reloads them on its next draw.
                stickerHandleView.deleteBitmap = null;
            }
            if (stickerHandleView.zoomBitmap != null && !stickerHandleView.zoomBitmap.isRecycled()) {
                stickerHandleView.zoomBitmap = null;
            }
            if (stickerHandleView.checkBitmap != null && !stickerHandleView.checkBitmap.isRecycled()) {
                stickerHandleView.checkBitmap = null;
            }
        }
    }

    @Override
    public final boolean onDrag(float x, float y) {
        float s = getScale();
        float dx = x - lastX;
        float dy = y - lastY;
        // Deltas are divided by scale, so at scale 2 the centre moves half as far as the finger.
        float ndx = dx / s;   // normalized deltas
        float ndy = dy / s;
        float dist = (float) Math.hypot((double) ndx, ndy);

        // Before the first move the finger must travel 45 normalized units, afterwards 25; e.g. at
        // scale 2 a 60-pixel horizontal move gives 30, which is ignored before the first move and
        // applied after it.
        float threshold = moved ? 25.0f : 45.0f;
        if (dist > threshold) {
            float f = ndx;
            center.x += f;
            center.y += ndy;
            updatePosition();
            // lastX and lastY change only when a move is applied, so smaller motions add up until
            // they pass the threshold.
            lastX = x;
            lastY = y;

            moved = true;

            // notify every 100ms
            long now = System.currentTimeMillis();
            // Listener calls are limited to one per 100 ms; moves in between still update the
            // position but are not reported.
            if (now - lastNotifyTime >= 100) {
                float currentScale = getScale();
                getRotation();
                entityListener.onEntityScaled(entityKey, this, new BoardSync(center, currentScale), dist);
                lastNotifyTime = now;
            }

            return true;
        }

        return false;
    }

    @Override
    public final boolean isDraggable() {
        return true;
    }

    @Override
    public final void updatePosition() {
        LayoutSize layoutSize = this.layoutSize;
        float halfWidth = layoutSize.width / 2.0F;
        // Uses the unscaled layout size, so the view's top-left sits half of layoutSize away from
        // center.
        float halfHeight = layoutSize.height / 2.0F;
        float positionX = (float) (center.x - (double) halfWidth);
        float positionY = (float) (center.y - (double) halfHeight);
        this.setX(positionX);
        this.setY(positionY);
        this.invalidateBounds();
    }

    @Override
    public final boolean isRotatable() {
        return true;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes layoutSize, whatever the parent offers.
        int exactWidthSpec = View.MeasureSpec.makeMeasureSpec((int) layoutSize.width, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) layoutSize.height, View.MeasureSpec.EXACTLY);
        super.onMeasure(exactWidthSpec, heightMeasureSpec);
    }

    private float getInnerPadding() {
        return innerPadding;
    }

    /**
     * These static accessors let StickerHandleView reach the private padding and the on-demand
     * sticker decode.
     */
    public static float innerPaddingOf(StickerItemView stickerItemView) {
        return stickerItemView.getInnerPadding();
    }

    public static Bitmap stickerOf(StickerItemView stickerItemView) {
        return stickerItemView.getSticker();
    }
}
