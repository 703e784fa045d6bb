package paint.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintDraftActivity;

public final class PaintDraftViewHolder extends RecyclerView.ViewHolder {
    /**
     * Typed as DraftListener but filled from a PaintDraftActivity, which PaintDraftClickListener
     * casts back to.
     */
    public final DraftListener activity;
    public final ImageButton copyButton;
    public final ImageButton deleteButton;
    public final ImageView imageView;
    public final TextView textView;
    public final View view;

    public PaintDraftViewHolder(View view, PaintDraftActivity activity) {
        super(view);
        this.view = view;
        this.imageView = (ImageView)view.findViewById(R.id.item_image);
        this.textView = (TextView)view.findViewById(R.id.item_text);
        this.copyButton = (ImageButton)view.findViewById(R.id.item_copy_button);
        this.deleteButton = (ImageButton)view.findViewById(R.id.item_delete_button);
        this.activity = activity;
    }
}
