/*
 * Lists online boards behind a fixed first row: position 0 always shows the hero row with a
 * thumbnail and the board count, and the other positions show one board each or, when there are
 * none, a single empty row with a paste button. Taps become calls on the OnItemActionListener
 * passed to the constructor, through small listener objects that read it from this adapter.
 */
package app.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.BitmapLoader;
import app.handler.MultiClickListener;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.OnlineBoardItem;
import com.brarorio.nortemex.data.PaintOnlineManager;

import java.util.ArrayList;

public final class OnlineBoardAdapter extends RecyclerView.Adapter {
    private static final int ITEM_HERO = 0;
    private static final int ITEM_NORMAL = 1;
    private static final int ITEM_EMPTY = 2;
    /**
     * Boards shown after the hero row; board i appears at position i + 1.
     */
    public final ArrayList<OnlineBoardItem> boards = new ArrayList<>();
    /**
     * May be null; then the hero thumbnail is cleared.
     */
    public OnlineBoardItem heroBoard;
    public final Object listener;

    public int getItemCount() {
        // One extra row for the hero; with no boards the list still has two rows, hero and empty,
        // so 3 boards give 4 rows and 0 boards give 2.
        return this.boards.isEmpty() ? 2 : this.boards.size() + 1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == ITEM_HERO) {
            view = inflater.inflate(R.layout.paint_online_hero_item, parent, false);
            return new HeroViewHolder(this, view);
        } else if (viewType == ITEM_EMPTY) {
            view = inflater.inflate(R.layout.paint_online_empty_item, parent, false);
            return new EmptyViewHolder(this, view);
        } else {
            view = inflater.inflate(R.layout.paint_online_grid_item, parent, false);
            return new OnlineItemViewHolder(this, view);
        }
    }


    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_HERO;
        } else {
            // Every position past 0 is a normal board unless the list is empty, in which case
            // position 1 is the empty row.
            return this.boards.isEmpty() ? ITEM_EMPTY : ITEM_NORMAL;
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeroViewHolder) {
            HeroViewHolder viewHolder = (HeroViewHolder) holder;
            OnlineBoardItem hero = this.heroBoard;
            int count = this.boards.size();

            ImageView thumb = viewHolder.thumb;
            if (hero != null && !TextUtils.isEmpty(hero.imageUrl)) {
                BitmapLoader.INSTANCE.showImage(thumb, hero.imageUrl);
            } else {
                // Clearing the image matters because a recycled holder would otherwise keep the
                // previous thumbnail.
                thumb.setImageDrawable(null);
            }

            String text = viewHolder.itemView.getContext().getResources()
                    .getQuantityString(R.plurals.paint_online_mine_note, count, Integer.valueOf(count));
            viewHolder.countText.setText(text);

            // The enter button and the whole row share one listener, so both react the same way.
            MultiClickListener clickListener = new MultiClickListener(2, viewHolder, hero);
            viewHolder.enterButton.setOnClickListener(clickListener);
            viewHolder.itemView.setOnClickListener(clickListener);
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
            viewHolder.itemView.findViewById(R.id.online_empty_paste)
                    .setOnClickListener(new ActionClickListener(0, viewHolder));
        } else {
            OnlineItemViewHolder viewHolder = (OnlineItemViewHolder) holder;
            // Shifted by one because position 0 is the hero row.
            OnlineBoardItem item = this.boards.get(position - 1);

            // thumbnail
            ImageView thumb = viewHolder.thumb;
            if (item != null && !TextUtils.isEmpty(item.imageUrl)) {
                BitmapLoader.INSTANCE.showImage(thumb, item.imageUrl);
            } else {
                thumb.setImageDrawable(null);
            }

            String itemName = viewHolder.itemView.getContext().getString(
                    R.string.paint_online_board_label,
                    PaintOnlineManager.shortSlug(item.author.accountId)
            );

            viewHolder.name.setText(itemName);
            viewHolder.date.setText(item.formatDate());

            // Tapping the row opens the board, the delete button removes it, and a long press
            // passes the pressed view along with the board.
            View.OnClickListener openClickListener = new OnlineItemClickListener(viewHolder, item, 0);
            viewHolder.itemView.setOnClickListener(openClickListener);

            View.OnClickListener deleteClickListener = new OnlineItemClickListener(viewHolder, item, 1);
            viewHolder.deleteButton.setOnClickListener(deleteClickListener);

            View.OnLongClickListener longClickListener = new OnlineItemLongClickListener(viewHolder, item);
            viewHolder.itemView.setOnLongClickListener(longClickListener);
        }
    }

    public OnlineBoardAdapter(OnItemActionListener listener) {
        super();
        this.listener = listener;
    }

}
