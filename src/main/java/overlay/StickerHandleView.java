/*
 * Draws a sticker's bitmap stretched into the frame inside the sticker's inner padding, outlines
 * that frame, and centres delete, zoom and check handle bitmaps on its top-right, bottom-right and
 * top-left corners. hitTest maps a touch to a handle or body code. onHandleTap acts only on the
 * delete corner: it removes the selected entry from the object image list. When that removal
 * succeeds, it tears down the activity's selected entity, the cached sticker view for the same
 * image path and the animation actions with the same id, recycling their bitmaps.
 */
package overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.widget.BrushListener;
import com.brarorio.nortemex.widget.ObjectAnimateMenu;
import com.brarorio.nortemex.widget.DetectObjectAdapter;
import com.brarorio.nortemex.widget.ObjectImageListView;

import java.util.ArrayList;
import java.util.Iterator;

import app.handler.PaintToolListener;
import kotlin.jvm.internal.Intrinsics;
import app.gallery.StickerEventDelegate;

// Sticker frame with delete, zoom and check handles
public final class StickerHandleView extends InnerView {

    public final StickerItemView sticker;
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Copied from the sticker's inner padding once in the constructor; later padding changes do
     * not reach this view.
     */
    public float inset = 0f;
    public StickerInnerInterestDelegate innerInterestEventDelegate;
    public Bitmap deleteBitmap = null;
    public Bitmap zoomBitmap = null;
    public Bitmap checkBitmap = null;
    /**
     * Half of the dp30 dimension; the cast happens before the division, so 91 pixels gives a
     * radius of 45.
     */
    public int handleRadius = 0;

    public StickerHandleView(StickerItemView stickerItemView, Context context) {
        super(stickerItemView, context);
        sticker = stickerItemView;
        handleRadius = (int) getResources().getDimension(R.dimen.dp30) / 2;
        inset = StickerItemView.innerPaddingOf(stickerItemView);
        borderPaint.setColor(-16777216);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.dp2));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setInnerInterestEventDelegate(StickerInnerInterestDelegate innerInterestEventDelegate) {
        this.innerInterestEventDelegate = innerInterestEventDelegate;
    }

    @Override
    public final void onHandleTap(float x, float y) {
        float r = handleRadius;
        float pad = inset;
        // Uses the same square as the delete test in hitTest, within r of the point (width - pad,
        // pad). The sticker's ownerId doubles as the hit flag, so an ownerId of 0 makes the tap do
        // nothing.
        int hit = x > getWidth() - pad - r && x < getWidth() - pad + r && y > pad - r && y < pad + r ? sticker.ownerId : 0;
        if (hit != 0) {
            StickerInnerInterestDelegate d = innerInterestEventDelegate;
            if (d != null) {
                StickerItemView s = (StickerItemView) ((StickerEventDelegate) d).owner;
                // Passes when the delegate's owner is this view's sticker or shares its ownerId.
                if (hit == s.ownerId) {
                    EditEventDelegate editDelegate = s.editEventDelegate;
                    if (editDelegate != null) {
                        ObjectImageListView listView = (ObjectImageListView) editDelegate;
                        DetectObjectAdapter adapter = listView.adapter;
                        int sel = adapter.selectedPosition;
                        ArrayList<DetectObjectInfo> items = adapter.getItems();
                        // Removes the selected item only for an index from 0 to size minus 1;
                        // otherwise removed is null and the teardown below is skipped, though the
                        // selection is still reset to 0.
                        DetectObjectInfo removed = sel < items.size() && (sel = adapter.selectedPosition) >= 0 ? items.remove(sel) : null;
                        BrushListener brushListener = listView.refreshListener;
                        if (brushListener != null && removed != null) {
                            NorteMexActivity activity = ((PaintToolListener) brushListener).activity;
                            RangeSelectable selected = activity.selectedEntity;
                            if (selected != null) {
                                // The selected entity is recycled and then detached from
                                // entitiesView; a missing entitiesView throws, as with an
                                // uninitialized Kotlin property.
                                selected.recycle();
                                ViewGroup container = activity.entitiesView;
                                if (container != null) {
                                    container.removeView(selected);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("entitiesView");
                                    throw null;
                                }
                            }
                            activity.selectedEntity = null;
                            String imgPath = removed.imgFilePath;
                            // The cached sticker view is found by the removed item's image path.
                            // Its original and scaled bitmaps are recycled and the fields set to
                            // null, which getSticker treats as a reason to decode again.
                            StickerItemView removedSticker = activity.entityViews.remove(imgPath);
                            if (removedSticker != null) {
                                Bitmap b1 = removedSticker.stickerBitmap;
                                if (b1 != null && !b1.isRecycled()) {
                                    removedSticker.stickerBitmap.recycle();
                                    removedSticker.stickerBitmap = null;
                                }
                                Bitmap b2 = removedSticker.scaledBitmap;
                                if (b2 != null && !b2.isRecycled()) {
                                    removedSticker.scaledBitmap.recycle();
                                    removedSticker.scaledBitmap = null;
                                }
                            }
                            View menuView = activity.objectAnimateMenuContainer;
                            if (menuView != null) {
                                ObjectAnimateMenu menu = (ObjectAnimateMenu) menuView;
                                int objId = removed.id;
                                // Iterator.remove drops matching actions during the scan without a
                                // ConcurrentModificationException; every action with the removed
                                // id goes, not just the first, and its bitmap is recycled after
                                // removal.
                                Iterator<ObjectActionInfo> it = menu.actions.iterator();
                                while (it.hasNext()) {
                                    ObjectActionInfo a = it.next();
                                    if (a.id == objId) {
                                        it.remove();
                                        Bitmap b = a.objBitmap;
                                        if (b != null && !b.isRecycled()) {
                                            a.objBitmap.recycle();
                                        }
                                    }
                                }
                                // resetSelection runs only after the action list has been pruned.
                                menu.resetSelection();
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("object_animate_menu_container");
                                throw null;
                            }
                        }
                        // Runs whenever the edit delegate exists, even when nothing was removed.
                        listView.adapter.setSelectedPosition(0);
                    }
                }
            }
        }
    }

    @Override
    public final int hitTest(float x, float y) {
        // The tests run in order: delete 4, zoom 2, check 1, body 3, else 0. Where handle squares
        // overlap on a small view, the earlier test wins. Each handle region is a 2r square
        // centred on a frame corner.
        float r = handleRadius;
        float pad = inset;
        // delete
        if (x > getWidth() - pad - r && x < getWidth() - pad + r && y > pad - r && y < pad + r) {
            return 4;
        }
        // zoom
        float zoomRight = getWidth() - pad;
        float zoomBottom = getHeight() - pad;
        if (x > zoomRight - r && y > zoomBottom - r && x < zoomRight + r && y < zoomBottom + r) {
            return 2;
        }
        // check
        if (x > pad - r && y > pad - r && x < pad + r && y < pad + r) {
            return 1;
        }
        // The body region leaves out a band of width r inside the frame, so touches near an edge
        // but away from the handles return 0; e.g. width 400, pad 40 and r 45 give a body from x
        // 85 to 315.
        if (x > pad + r && y > pad + r && x < getWidth() - (pad + r) && y < getHeight() - (pad + r)) {
            return 3;
        }
        return 0;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Handle bitmaps load lazily, so they return after onDetachedFromWindow in StickerItemView
        // clears them.
        if (deleteBitmap == null) {
            deleteBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.animate_object_clip_delete)).getBitmap();
        }
        if (zoomBitmap == null) {
            zoomBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.animate_object_clip_zoom)).getBitmap();
        }
        if (checkBitmap == null) {
            checkBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.animate_object_clip_check)).getBitmap();
        }
        // May decode the sticker's image file here, on the first draw or after its bitmap was
        // recycled.
        Bitmap s = StickerItemView.stickerOf(sticker);
        float pad = inset;
        if (s != null) {
            canvas.save();
            float right = getWidth() - pad;
            float bottom = getHeight() - pad;
            // A null source rect scales the whole bitmap into dst, so the sticker is stretched to
            // the frame without keeping its aspect ratio.
            RectF dst = new RectF(pad, pad, right, bottom);
            canvas.drawBitmap(s, null, dst, null);
            canvas.restore();
        }
        // right and bottom equal width minus pad and height minus pad, the same frame the sticker
        // was drawn into.
        float right = pad + (getWidth() - pad * 2f);
        float bottom = pad + (getHeight() - pad * 2f);
        Paint p = borderPaint;
        canvas.drawLine(pad, pad, right, pad, p);
        canvas.drawLine(pad, bottom, right, bottom, p);
        canvas.drawLine(pad, pad, pad, bottom, p);
        canvas.drawLine(right, pad, right, bottom, p);
        float handleW = pad + (getWidth() - pad * 2f);
        float handleH = pad + (getHeight() - pad * 2f);
        // Each handle square extends r past its corner in both directions, so part of every handle
        // lies outside the border.
        int r = handleRadius;
        if (deleteBitmap != null) {
            RectF d = new RectF(handleW - r, pad - r, handleW + r, pad + r);
            canvas.drawBitmap(deleteBitmap, null, d, null);
        }
        if (zoomBitmap != null) {
            RectF d = new RectF(handleW - r, handleH - r, handleW + r, handleH + r);
            canvas.drawBitmap(zoomBitmap, null, d, null);
        }
        if (checkBitmap != null) {
            RectF d = new RectF(pad - r, pad - r, pad + r, pad + r);
            canvas.drawBitmap(checkBitmap, null, d, null);
        }
    }
}
