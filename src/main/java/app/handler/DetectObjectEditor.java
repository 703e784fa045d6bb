/*
 * When a detected object is chosen for editing, this stops the crop animation of the current
 * selection, then fetches or builds a sticker view for the object and selects it in the activity.
 * Sticker views are cached in the activity's entityViews map, keyed by image path, so each path
 * gets one view, built on first use and reused afterwards. A new view is padded on every side
 * around the object's box and laid out centered on the box center. Each call then shows a move tip
 * while a counter kept in shared preferences is below 5, and raises the counter.
 */
package app.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.widget.ObjectEditDelegate;
import com.brarorio.nortemex.widget.ObjectImageListView;
import com.brarorio.nortemex.widget.ObjectListDelegate;
import com.brarorio.nortemex.widget.ObjectSelectDelegate;
import app.core.DebugLogger;
import overlay.CirclePoint;
import overlay.LayoutSize;
import overlay.ObjectCropView;
import overlay.ObjectItemView;
import overlay.RangeSelectable;
import overlay.StickerItemView;

import java.util.HashMap;

/** Turns a detected object into an editable sticker view and selects it. */
public final class DetectObjectEditor implements ObjectEditDelegate, ObjectSelectDelegate, ObjectListDelegate {
    /**
     * Owner of the selection, the entity cache, the object image list and the preferences used
     * below.
     */
    public final NorteMexActivity activity;

    public DetectObjectEditor(NorteMexActivity norteMexActivity) {
        this.activity = norteMexActivity;
    }

    public void onEditAnimateObject(DetectObjectInfo detectObjectInfo) {
        RangeSelectable rangeSelectable = activity.selectedEntity;
        // Only an ObjectItemView selection has a crop view to stop; a null selection or any other
        // kind is left alone.
        if (rangeSelectable != null && (rangeSelectable instanceof ObjectItemView)) {
            // Stop the animation of the currently selected object.
            ObjectCropView objectCropView = (ObjectCropView) ((ObjectItemView) rangeSelectable).innerView;
            objectCropView.animating = false;
            objectCropView.progress = 0.0f;
        }
        DebugLogger.writeLog("ANIM", "doAction2EditAnimateObject: id=" + detectObjectInfo.id + " img=" + detectObjectInfo.imgFilePath + " rect=" + detectObjectInfo.x + "," + detectObjectInfo.y + " " + detectObjectInfo.width + "x" + detectObjectInfo.height);
        // The image path is the cache key, so a second edit of the same object selects the
        // existing view in its current position.
        String format = detectObjectInfo.imgFilePath;
        HashMap hashMap = activity.entityViews;
        StickerItemView stickerItemView = (StickerItemView) hashMap.get(format);
        if (stickerItemView == null) {
            // Create a sticker view centered on the object's bounding box.
            double d10 = detectObjectInfo.x;
            int i10 = detectObjectInfo.width;
            // Box center: x 100 with width 50 gives 125.0; dividing by 2.0d keeps the half pixel,
            // so width 51 gives 125.5.
            double d11 = d10 + (i10 / 2.0d);
            double d12 = detectObjectInfo.y;
            int i11 = detectObjectInfo.height;
            double d13 = d12 + (i11 / 2.0d);
            stickerItemView = new StickerItemView(activity, new CirclePoint(d11, d13));
            // Starts the new view with no tracked pointers, touch points or last-touch state.
            stickerItemView.primaryPointerId = -1;
            stickerItemView.secondaryPointerId = -1;
            stickerItemView.primaryTouchPoint = null;
            stickerItemView.secondaryTouchPoint = null;
            stickerItemView.lastTouchX = 0.0f;
            stickerItemView.lastTouchY = 0.0f;
            stickerItemView.lastTouchTime = 0L;
            stickerItemView.ownerId = 1;
            float dimension = stickerItemView.innerPadding = stickerItemView.getResources().getDimension(R.dimen.dp20);
            // Example: a 50 by 30 object with 20 padding gives a 90 by 70 layout size.
            stickerItemView.layoutSize = new LayoutSize((i10 * 1.0f) + (2.0f * dimension), (i11 * 1.0f) + (dimension * 2.0f));
            stickerItemView.updatePosition();
            stickerItemView.setObjectId(detectObjectInfo.id);
            stickerItemView.setImagePath(format);
            ObjectImageListView objectImageListView = activity.objectImageList;
            // The object image list must be set before this runs, or the call throws.
            if (objectImageListView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("object_image_list_view");
                throw null;
            }
            stickerItemView.setEditEventDelegate(objectImageListView);
            stickerItemView.setDelegate(activity);
            int intValue = (int) stickerItemView.getLayoutSize().width;
            int intValue2 = (int) stickerItemView.getLayoutSize().height;
            new ViewGroup.LayoutParams(intValue, intValue2);
            kotlin.jvm.internal.Intrinsics.checkNotNull(format);
            // Cached before measuring so later edits of this path reuse the view.
            hashMap.put(format, stickerItemView);
            // The view is measured to exactly the padded size.
            stickerItemView.measure(View.MeasureSpec.makeMeasureSpec(intValue, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(intValue2, View.MeasureSpec.EXACTLY));
            // Integer halves of the padded size: width 90 around center 125.0 gives left 80 and
            // right 170.
            double d14 = intValue / 2;
            double d15 = intValue2 / 2;
            stickerItemView.layout((int) (d11 - d14), (int) (d13 - d15), (int) (d11 + d14), (int) (d13 + d15));
        }
        DebugLogger.writeLog("ANIM", "doAction2EditAnimateObject: selectEntity before");
        // Runs for both newly built and cached views.
        activity.selectEntity(stickerItemView);
        DebugLogger.writeLog("ANIM", "doAction2EditAnimateObject: done");
        SharedPreferences sp = activity.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE);
        int count = sp.getInt("range_long_press_tips_count", 0);
        // The tip shows on calls while the stored count is 0 through 4.
        if (count < 5) {
            Toast.makeText(activity, R.string.object_detect_tips_move, Toast.LENGTH_LONG).show();
            sp.edit().putInt("range_long_press_tips_count", count + 1).apply();
        }
    }
}
