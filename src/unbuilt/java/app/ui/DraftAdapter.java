/*
 * Serves two lists, chosen once by mode: the no-argument constructor sets mode 1, a grid of paint
 * drafts with open, copy and delete actions, and the two-argument constructor sets mode 0, a row
 * of generated previews whose look follows each item's state. Every adapter method switches on
 * mode, so the holders it creates and the item type it reads always match. In mode 1, items and
 * host must be assigned before the adapter is used, and host must be the draft activity.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.BitmapLoader;
import app.handler.MultiClickListener;
import app.preview.PreviewItem;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintDraftActivity;

import java.util.ArrayList;
import java.util.List;

public final class DraftAdapter extends RecyclerView.Adapter {
    /**
     * 0 for previews, any other value for drafts; fixed at construction.
     */
    public final int mode;
    public List items;
    /**
     * In mode 1 the draft activity handed to each holder; in mode 0 the callback given to the
     * constructor.
     */
    public Object host;

    public DraftAdapter() {
        super();
        this.mode = 1;
    }

    public int getItemCount() {
        switch (this.mode) {
            case 0:
                return this.items.size();
            default:
                return ((ArrayList) this.items).size();
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int item) {
        switch (this.mode) {
            case 0: {
                PreviewViewHolder holder = (PreviewViewHolder) viewHolder;
                PreviewItem previewItem = (PreviewItem) this.items.get(item);
                holder.title.setText(
                        holder.itemView.getContext().getString(previewItem.info.labelResId)
                );

                View itemView = holder.itemView;
                TextView emptyText = holder.emptyText;
                ImageView errorIcon = holder.errorIcon;
                View progressBar = holder.progressBar;
                ImageView preview = holder.preview;
                TextView progressText = holder.progressText;
                TextView downloadText = holder.downloadText;
                Context context = itemView.getContext();

                // The ordinal picks one of four looks: 0 shows the empty text with a dimmed ready
                // label, 1 a spinner with 0% and a dimmed generating label, 2 the preview image
                // with a fully opaque download label, 3 the error icon with the failure text. Each
                // of these cases sets the visibility of all five views, since a recycled holder
                // may still show the previous item's state.
                switch (previewItem.state.ordinal()) {
                    case 0:
                        preview.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        errorIcon.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.GONE);
                        progressText.setText(context.getString(R.string.preview_state_ready));
                        downloadText.setText(context.getString(R.string.preview_state_ready));
                        downloadText.setAlpha(0.5F);
                        break;
                    case 1:
                        preview.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        errorIcon.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText("0%");
                        downloadText.setText(context.getString(R.string.preview_state_generating));
                        downloadText.setAlpha(0.5F);
                        break;
                    case 2:
                        preview.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        errorIcon.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        downloadText.setText(context.getString(R.string.preview_state_download));
                        downloadText.setAlpha(1.0F);
                        break;
                    case 3:
                        preview.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        errorIcon.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText(context.getString(R.string.generation_failed));
                        downloadText.setText(context.getString(R.string.generation_failed));
                        downloadText.setAlpha(0.5F);
                }

                // Taps on the preview area go to a MultiClickListener with code 1, this item and
                // this adapter.
                holder.previewContainer.setOnClickListener(new MultiClickListener(1, previewItem, this));
                break;
            }
            default: {
                DraftViewHolder draftViewHolder = (DraftViewHolder) viewHolder;
                DraftItem draftItem = (DraftItem) ((ArrayList) this.items).get(item);

                String imagePath = draftItem.imagePath;
                ImageView image = draftViewHolder.image;
                BitmapLoader loader = BitmapLoader.INSTANCE;
                // BitmapLoader loads the draft's image path into the tile.
                loader.showImage(image, imagePath);

                String label = draftItem.label;
                TextView text = draftViewHolder.text;
                text.setText(label);

                View itemView = draftViewHolder.itemView;
                // Each bind makes fresh listeners that hold the bound position: 0 for tapping the
                // tile, 1 for copy, 2 for delete; DraftActionListener decides what each does.
                DraftActionListener listener = new DraftActionListener(draftViewHolder, item, 0);
                itemView.setOnClickListener(listener);

                ImageButton copyButton = draftViewHolder.copyButton;
                listener = new DraftActionListener(draftViewHolder, item, 1);
                copyButton.setOnClickListener(listener);

                ImageButton deleteButton = draftViewHolder.deleteButton;
                listener = new DraftActionListener(draftViewHolder, item, 2);
                deleteButton.setOnClickListener(listener);
            }
        }

    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (this.mode) {
            case 0:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_generate_preview_horizontal, parent, false);
                return new PreviewViewHolder(itemView);
            default: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.paint_draft_grid_item, parent, false);
                DraftViewHolder holder = new DraftViewHolder(view, (PaintDraftActivity) host);
                // The copy button is made visible on every draft tile this adapter creates.
                holder.copyButton.setVisibility(View.VISIBLE);
                return holder;
            }
        }
    }

    /**
     * Preview mode: items must hold PreviewItem objects, and host keeps the callback.
     */
    public DraftAdapter(ArrayList items, j5.l_2 callback) {
        super();
        this.mode = 0;
        this.items = items;
        host = callback;
    }
}
