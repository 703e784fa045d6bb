/*
 * Keeps the undo and redo icons in step with what the whiteboard reports it can undo and redo. The
 * chosen resource ids are kept on the activity, so the view lookup and image update run only when
 * an id changes. Every report also makes the range-select view visible.
 */
package app.handler;

import android.view.View;
import android.widget.ImageView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.WhiteboardTextureView;

/** Updates the undo/redo icons from the whiteboard's state. */
public final class WhiteboardStatusListener implements WhiteboardTextureView.IWhiteboardStatus {
  public final NorteMexActivity activity;

  public WhiteboardStatusListener(NorteMexActivity norteMexActivity) {
    this.activity = norteMexActivity;
  }

  /**
   * hasPen picks the undo icon and hasBackPen the redo icon; each icon is only reset when its resource changes.
   */
  @Override
  public final void hasPen(boolean hasPen, boolean hasBackPen) {
    int redoIcon = R.drawable.svg_redo;
    // With no strokes to undo, the disabled undo icon is used.
    int undoIcon = !hasPen ? R.drawable.svg_undo_no : R.drawable.svg_undo;
    // Compared against the activity's stored id, so repeated reports with the same state touch no
    // views.
    if (undoIcon != activity.undoIconRes) {
      activity.undoIconRes = undoIcon;
      View viewFindViewById = activity.findViewById(R.id.iv_undo);
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
      ((ImageView) viewFindViewById).setImageResource(activity.undoIconRes);
    }
    // The redo icon defaults to enabled and switches to disabled when there is nothing to redo.
    if (!hasBackPen) {
      redoIcon = R.drawable.svg_redo_no;
    }
    if (redoIcon != activity.redoIconRes) {
      activity.redoIconRes = redoIcon;
      View viewFindViewById2 = activity.findViewById(R.id.iv_redo);
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
      ((ImageView) viewFindViewById2).setImageResource(activity.redoIconRes);
    }
    // The range-select view must be set before any report arrives, or the call throws.
    ImageView imageView = activity.selectRangeView;
    if (imageView != null) {
      imageView.setVisibility(View.VISIBLE);
    } else {
      kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("iv_select_range_view");
      throw null;
    }
  }
}
