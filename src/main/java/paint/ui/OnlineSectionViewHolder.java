/*
 * Holder for a section header row of the online list. It keeps the owning adapter plus the
 * thumbnail, the enter view and the count text, each looked up by id once in the constructor.
 */
package paint.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.adapter.PaintOnlineAdapter;

public final class OnlineSectionViewHolder
extends RecyclerView.ViewHolder {
    public final PaintOnlineAdapter adapter;
    public final TextView countView;
    public final View enterView;
    public final ImageView thumbView;

    public OnlineSectionViewHolder(PaintOnlineAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        // findViewById returns null when the inflated layout lacks an id, so a field is then null
        // rather than failing here.
        this.thumbView = (ImageView)view.findViewById(R.id.online_hero_thumb);
        this.enterView = view.findViewById(R.id.online_hero_enter);
        this.countView = (TextView)view.findViewById(R.id.online_section_count);
    }
}
