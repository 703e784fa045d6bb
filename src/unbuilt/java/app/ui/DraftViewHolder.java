/*
 * Holds the views of one draft grid tile, looked up once by id when the holder is created, plus
 * the draft activity that its click listeners act on.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintDraftActivity;

public final class DraftViewHolder extends RecyclerView.ViewHolder {
    public final View itemView;

    public final ImageView image;

    public final TextView text;

    public final ImageButton copyButton;

    public final ImageButton deleteButton;

    /**
     * Typed as ActionListener but given the draft activity; DraftActionListener casts it back and
     * skips the click when it is null.
     */
    public final ActionListener activity;

    public DraftViewHolder(View itemView, PaintDraftActivity activity) {
        super(itemView);
        this.itemView = itemView;
        this.image = (ImageView) itemView.findViewById(R.id.item_image);
        this.text = (TextView) itemView.findViewById(R.id.item_text);
        this.copyButton = (ImageButton) itemView.findViewById(R.id.item_copy_button);
        this.deleteButton = (ImageButton) itemView.findViewById(R.id.item_delete_button);
        this.activity = activity;
    }
}
