/*
 * Holds the views of one board row in the online list, found by id once at creation, and the
 * adapter whose listener the row's click handlers read. The casts assume the row layout has these
 * view types; a mismatch throws ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;

public final class OnlineItemViewHolder extends RecyclerView.ViewHolder {
    public final OnlineBoardAdapter owner;
    public final ImageView thumb;
    public final ImageView deleteButton;
    public final TextView name;
    public final TextView date;

    public OnlineItemViewHolder(OnlineBoardAdapter owner, View itemView) {
        super(itemView);
        this.owner = owner;
        this.thumb = (ImageView) itemView.findViewById(R.id.online_item_thumb);
        this.deleteButton = (ImageView) itemView.findViewById(R.id.online_item_delete);
        this.name = (TextView) itemView.findViewById(R.id.online_item_name);
        this.date = (TextView) itemView.findViewById(R.id.online_item_date);
    }


}
