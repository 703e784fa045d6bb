/*
 * Holder for one online paint item. It looks up the thumbnail, delete icon, name and date views
 * once by id and keeps the adapter.
 */
package paint.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.adapter.PaintOnlineAdapter;

public final class PaintOnlineViewHolder extends RecyclerView.ViewHolder {
    /**
     * The click and long-click listeners reach the adapter's listener through this field when an
     * event happens.
     */
    public final PaintOnlineAdapter adapter;
    public final ImageView thumb;
    public final ImageView deleteView;
    public final TextView nameView;
    public final TextView dateView;

    public PaintOnlineViewHolder(PaintOnlineAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.thumb = (ImageView)view.findViewById(R.id.online_item_thumb);
        this.deleteView = (ImageView)view.findViewById(R.id.online_item_delete);
        this.nameView = (TextView)view.findViewById(R.id.online_item_name);
        this.dateView = (TextView)view.findViewById(R.id.online_item_date);
    }
}
