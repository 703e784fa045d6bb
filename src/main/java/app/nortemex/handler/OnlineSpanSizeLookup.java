/*
 * Sets grid span sizes for the online board list from the adapter's view type at each position.
 */
package app.nortemex.handler;

import androidx.recyclerview.widget.GridLayoutManager;

import com.brarorio.nortemex.activity.PaintOnlineActivity;

/**
 * GridLayoutManager 的列跨度规划：类型 0 与 2 的条目占满 spanCount 列，其余占 1 列。
 */
public final class OnlineSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final PaintOnlineActivity activity;
    public final int spanCount;

    public OnlineSpanSizeLookup(PaintOnlineActivity activity, int spanCount) {
        this.activity = activity;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {
        int type = activity.adapter.getItemViewType(position);
        // Types 0 and 2 take the full row width; for example with spanCount 3, type 0 returns 3
        // and type 1 returns 1, so three type-1 items share a row.
        return (type == 0 || type == 2) ? spanCount : 1;
    }
}
