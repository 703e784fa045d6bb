/*
 * Holds the views of the first row of the online board list, a thumbnail, an enter button and a
 * count text, each found by id once at creation; the owning adapter is kept alongside them.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;

public final class HeroViewHolder extends RecyclerView.ViewHolder {
    public final OnlineBoardAdapter owner;
    public final ImageView thumb;
    public final View enterButton;
    public final TextView countText;

    public HeroViewHolder(OnlineBoardAdapter owner, View itemView) {
        super(itemView);
        this.owner = owner;
        this.thumb = (ImageView) itemView.findViewById(R.id.online_hero_thumb);
        this.enterButton = itemView.findViewById(R.id.online_hero_enter);
        this.countText = (TextView) itemView.findViewById(R.id.online_section_count);
    }


}
