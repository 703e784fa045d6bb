/*
 * Forwards a tap on a board row to the adapter's OnItemActionListener: kind 0 opens the board and
 * any other kind deletes it. Nothing happens when the adapter has no listener.
 */
package app.ui;

import android.view.View;

import com.brarorio.nortemex.data.OnlineBoardItem;

public final class OnlineItemClickListener implements View.OnClickListener{

    public final int kind;


    public final OnlineItemViewHolder holder;


    public final OnlineBoardItem item;

    public OnlineItemClickListener(OnlineItemViewHolder holder, OnlineBoardItem item, int mode) {
        this.kind = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The listener is read at click time from the holder's adapter, not captured when
                // the row was bound.
                Object listener = this.holder.owner.listener;
                if (listener != null) {
                    ((OnItemActionListener) listener).onOpen(item);
                }
                break;

            default:
                listener = this.holder.owner.listener;
                if (listener != null) {
                    ((OnItemActionListener) listener).onDelete(item);
                }
        }

    }
}
