/*
 * Holds the views of one generated preview tile, looked up once by id in the item layout that
 * DraftAdapter inflates in preview mode. DraftAdapter switches their visibility and texts by each
 * item's state and puts the click listener on previewContainer.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;

public final class PreviewViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;

    public final ImageView preview;

    public final ProgressBar progressBar;

    public final ImageView errorIcon;

    public final TextView emptyText;

    public final TextView progressText;

    public final TextView downloadText;

    public final FrameLayout previewContainer;

    public PreviewViewHolder(View itemView) {
        super(itemView);
        // Each lookup is cast to the expected widget type, so a layout whose view with that id has
        // another type throws ClassCastException when the holder is created.
        View findViewById = itemView.findViewById(R.id.tv_title);
        this.title = (TextView) findViewById;
        View findViewById2 = itemView.findViewById(R.id.iv_preview);
        this.preview = (ImageView) findViewById2;
        View findViewById3 = itemView.findViewById(R.id.progress_loading);
        this.progressBar = (ProgressBar) findViewById3;
        View findViewById4 = itemView.findViewById(R.id.iv_error);
        this.errorIcon = (ImageView) findViewById4;
        View findViewById5 = itemView.findViewById(R.id.tv_empty);
        this.emptyText = (TextView) findViewById5;
        View findViewById6 = itemView.findViewById(R.id.tv_progress);
        this.progressText = (TextView) findViewById6;
        View findViewById7 = itemView.findViewById(R.id.tv_download);
        this.downloadText = (TextView) findViewById7;
        View findViewById8 = itemView.findViewById(R.id.preview_container);
        this.previewContainer = (FrameLayout) findViewById8;
    }
}
