/*
 * Fixed-size, non-draggable overlay item whose inner view is an ObjectCropView, wired to a sticker
 * event delegate that points back at this item. Its selection bounds are the crop frame inside the
 * crop view's margin. Detaching it drops the crop view's handle bitmaps so they are reloaded on
 * the next draw.
 */
package overlay;

import android.content.Context;
import android.view.View;

import app.gallery.StickerEventDelegate;

public final class ObjectItemView extends RangeSelectable {

    /**
     * A nonzero id is reported by taps on the crop view's check handle; 0 turns that handling off.
     */
    public int objectId;
    public int anchor;
    public OverlayCallback rangeEventDelegate = null;

    public ObjectItemView(Context context, CirclePoint point) {
        super(context, point);
    }

    @Override
    public final InnerView createInnerView() {
        ObjectCropView objectCropView = new ObjectCropView(this, getContext());
        objectCropView.setInnerInterestEventDelegate(new StickerEventDelegate(this));
        return objectCropView;
    }

    public void setRangeEventDelegate(OverlayCallback rangeEventDelegate) {
        this.rangeEventDelegate = rangeEventDelegate;
    }

    public int getAnchor() {
        return anchor;
    }

    @Override
    public final boolean isDraggable() {
        return false;
    }

    public LayoutSize layoutSize;

    @Override
    public LayoutSize getLayoutSize() {
        return layoutSize;
    }

    @Override
    public SelectionBounds getSelectionBounds() {
        LayoutSize layoutSize = this.layoutSize;
        float scaleX = this.getScaleX();
        float scaleY = this.getScaleY();
        // Falls back to layoutSize before the view has a measured width or height.
        int child = getWidth() > 0 ? getWidth() : (int) layoutSize.width;
        int child1 = getHeight() > 0 ? getHeight() : (int) layoutSize.height;

        // Both casts assume the inner view came from createInnerView.
        float innerWidth = child - ((ObjectCropView) this.innerView).getInset() * 2.0F;
        float innerHeight = child1 - ((ObjectCropView) this.innerView).getInset() * 2.0F;
        int innerWidthInt = (int) innerWidth;
        int innerHeightInt = (int) innerHeight;
        float selW = innerWidthInt;
        float selH = innerHeightInt;
        // Left and top come from the centre and the unscaled size, while width and height are
        // scaled; e.g. an 800 by 600 view with inset 50, centre (400, 300) and scale 2 gives left
        // 50, top 50, width 1400, height 1000.
        return new SelectionBounds((float) (center.x - selW / 2.0F), (float) (center.y - selH / 2.0F), selW * scaleX, selH * scaleY);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        InnerView innerView = this.innerView;
        if (innerView != null) {
            ObjectCropView objectCropView = (ObjectCropView) innerView;
            // Only the references are cleared; the crop view's onDraw fetches the bitmaps again
            // because it checks them for null.
            if (objectCropView.checkBitmap != null && !objectCropView.checkBitmap.isRecycled()) {
                objectCropView.checkBitmap = null;
            }
            if (objectCropView.zoomBitmap != null && !objectCropView.zoomBitmap.isRecycled()) {
                objectCropView.zoomBitmap = null;
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes layoutSize, whatever the parent offers.
        int exactWidthSpec = View.MeasureSpec.makeMeasureSpec((int) layoutSize.width, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) layoutSize.height, View.MeasureSpec.EXACTLY);
        super.onMeasure(exactWidthSpec, heightMeasureSpec);
    }
}
