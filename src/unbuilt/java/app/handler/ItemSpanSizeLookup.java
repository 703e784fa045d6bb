/*
 * Gives view types 0 and 2 the full spanCount and every other type one column, reading the type
 * from the activity's boardAdapter; with spanCount 3, a type-2 item spans 3 columns and a type-1
 * item spans 1.
 */
package app.handler;

import androidx.recyclerview.widget.GridLayoutManager;

import com.brarorio.nortemex.activity.PaintOnlineActivity;

public final class ItemSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final int spanCount;
    public final PaintOnlineActivity activity;

    public ItemSpanSizeLookup(PaintOnlineActivity paintOnlineActivity, int spanCount) {
        super();
        this.activity = paintOnlineActivity;
        this.spanCount = spanCount;
    }

    @Override
    public final int getSpanSize(int position) {
        int itemViewType = this.activity.boardAdapter.getItemViewType(position);
        return (itemViewType == 0 || itemViewType == 2) ? this.spanCount : 1;
    }
}
