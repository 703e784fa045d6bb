/*
 * Click handler for an online list row that forwards to the adapter's listener: action 0 opens the
 * item and any other action value deletes it.
 */
package paint.ui;

import android.view.View;

import com.brarorio.nortemex.data.PaintOnlineInfo;

public final class OnlineItemClickListener implements android.view.View.OnClickListener {

	public final int action;
	public final PaintOnlineViewHolder holder;
	public final PaintOnlineInfo item;

	public OnlineItemClickListener(PaintOnlineViewHolder holder, PaintOnlineInfo item, int action){
		this.action = action;
		this.holder = holder;
		this.item = item;
	}

	@Override
	public final void onClick(android.view.View view){
		// Both branches read holder.adapter.listener at click time, so a null listener makes the
		// click do nothing. A listener that is not an ItemActionListener fails the cast.
		switch (action) {
			case 0: {
				Object listener = holder.adapter.listener;
				if (listener != null) {
					((ItemActionListener) listener).onOpen(item);
				}
				return;
			}
			default: {
				Object listener = holder.adapter.listener;
				if (listener != null) {
					((ItemActionListener) listener).onDelete(item);
				}
				return;
			}
		}
	}

}
