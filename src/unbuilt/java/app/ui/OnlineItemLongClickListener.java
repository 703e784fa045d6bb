/*
 * Passes a long press on a board row, together with the pressed view, to the adapter's onLongPress
 * callback.
 */
package app.ui;

import android.view.View;

import com.brarorio.nortemex.data.OnlineBoardItem;

public final class OnlineItemLongClickListener implements View.OnLongClickListener{

    public final OnlineItemViewHolder holder;


    public final OnlineBoardItem item;

    public OnlineItemLongClickListener(OnlineItemViewHolder holder, OnlineBoardItem item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View view) {
        Object listener = this.holder.owner.listener;
        if (listener != null) {
            ((OnItemActionListener) listener).onLongPress(view, item);
        }

        // Returns true even when no listener is set, so the long press is always consumed and no
        // ordinary click follows it.
        return true;
    }
}
