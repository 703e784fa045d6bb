/*
 * Long-press handler that passes the pressed view and the item to the adapter's
 * ItemActionListener, read when the press happens.
 */
package paint.ui;

import android.view.View;

import com.brarorio.nortemex.data.PaintOnlineInfo;

public final class OnlineItemLongClickListener implements android.view.View.OnLongClickListener {

	public final PaintOnlineViewHolder holder;
	public final PaintOnlineInfo item;

	public OnlineItemLongClickListener(PaintOnlineViewHolder holder, PaintOnlineInfo item){
		this.holder = holder;
		this.item = item;
	}

	@Override
	public final boolean onLongClick(android.view.View view){
		Object listener = holder.adapter.listener;
		if (listener != null) {
			((ItemActionListener) listener).onLongPress(view, item);
		}
		// Returning true marks the long press as handled even without a listener, so Android does
		// not also deliver a click.
		return true;
	}

}
