/*
 * Lays out the online board list as one hero cell followed by either one cell per PaintOnlineInfo
 * in items or, when items is empty, a single empty-state cell. getItemViewType picks type 0 for
 * the hero, 1 for items and 2 for the empty cell, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder fills each cell by checking the holder's class. The hero cell shows
 * heroInfo's image and a plural count of items, and taps go to listener objects that receive the
 * holder and the info they act on.
 */
package com.brarorio.nortemex.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.BitmapLoader;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.PaintOnlineInfo;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.home.ClickDispatcher;

import java.util.ArrayList;

import app.nortemex.handler.ContactClickListener;

import paint.ui.ItemActionListener;
import paint.ui.OnlineItemClickListener;
import paint.ui.OnlineItemLongClickListener;
import paint.ui.OnlineAdapterHolder;
import paint.ui.OnlineSectionViewHolder;
import paint.ui.PaintOnlineViewHolder;

public class PaintOnlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Raw list of PaintOnlineInfo. Item cells read index position - 1 because position 0 is always
     * the hero.
     */
    public final ArrayList items = new ArrayList();
    public final Object listener;
    public PaintOnlineInfo heroInfo;

    public PaintOnlineAdapter(ItemActionListener itemActionListener) {
        this.listener = itemActionListener;
    }

    @Override
    public final int getItemCount() {
        ArrayList items = this.items;
        // One slot for the hero plus either the item count or a single empty-state slot: 0 items
        // gives 2, and 3 items gives 4.
        return (items.isEmpty() ? 1 : items.size()) + 1;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // When items is empty, position 1 is the only other slot, and it becomes the empty cell.
        return this.items.isEmpty() ? 2 : 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof OnlineSectionViewHolder) {
            OnlineSectionViewHolder onlineSectionViewHolder = (OnlineSectionViewHolder) viewHolder;
            PaintOnlineInfo paintOnlineInfo = this.heroInfo;
            int size = this.items.size();
            // A missing hero or image path clears the thumbnail, so a recycled view does not keep
            // an older image.
            if (paintOnlineInfo == null || TextUtils.isEmpty(paintOnlineInfo.imagePath)) {
                onlineSectionViewHolder.thumbView.setImageDrawable(null);
            } else {
                BitmapLoader.INSTANCE.displayImage(onlineSectionViewHolder.thumbView, paintOnlineInfo.imagePath);
            }
            // The size is passed both to choose the plural form and as the number shown in it.
            onlineSectionViewHolder.countView.setText(onlineSectionViewHolder.itemView.getContext().getResources().getQuantityString(R.plurals.paint_online_mine_note, size, Integer.valueOf(size)));
            // One ContactClickListener with code 2 serves both the enter view and the whole hero
            // cell, so both taps act the same.
            ContactClickListener contactClickListener = new ContactClickListener(2, onlineSectionViewHolder, paintOnlineInfo);
            onlineSectionViewHolder.enterView.setOnClickListener(contactClickListener);
            onlineSectionViewHolder.itemView.setOnClickListener(contactClickListener);
            return;
        }
        if (viewHolder instanceof OnlineAdapterHolder) {
            OnlineAdapterHolder onlineAdapterHolder = (OnlineAdapterHolder) viewHolder;
            onlineAdapterHolder.itemView.findViewById(R.id.online_empty_paste).setOnClickListener(new ClickDispatcher(4, onlineAdapterHolder));
            return;
        }
        PaintOnlineViewHolder paintOnlineViewHolder = (PaintOnlineViewHolder) viewHolder;
        PaintOnlineInfo item = (PaintOnlineInfo) this.items.get(position - 1);
        if (item == null || TextUtils.isEmpty(item.imagePath)) {
            paintOnlineViewHolder.thumb.setImageDrawable(null);
        } else {
            BitmapLoader.INSTANCE.displayImage(paintOnlineViewHolder.thumb, item.imagePath);
        }
        // The label string is formatted with the shortened form of the item's meta.message.
        paintOnlineViewHolder.nameView.setText(paintOnlineViewHolder.itemView.getContext().getString(R.string.paint_online_board_label, PaintOnlineManager.shortName(item.meta.message)));
        paintOnlineViewHolder.dateView.setText(item.formatDisplayDate());
        // Codes 0 and 1 select the listener's action for a tap on the cell and on its delete view.
        // A long press on the cell goes to a separate listener.
        paintOnlineViewHolder.itemView.setOnClickListener(new OnlineItemClickListener(paintOnlineViewHolder, item, 0));
        paintOnlineViewHolder.deleteView.setOnClickListener(new OnlineItemClickListener(paintOnlineViewHolder, item, 1));
        paintOnlineViewHolder.itemView.setOnLongClickListener(new OnlineItemLongClickListener(paintOnlineViewHolder, item));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        // Any view type other than 0 or 2 creates an item cell.
        return viewType == 0 ? new OnlineSectionViewHolder(this, from.inflate(R.layout.paint_online_hero_item, viewGroup, false)) : viewType == 2 ? new OnlineAdapterHolder(this, from.inflate(R.layout.paint_online_empty_item, viewGroup, false)) : new PaintOnlineViewHolder(this, from.inflate(R.layout.paint_online_grid_item, viewGroup, false));
    }
}
