/*
 * Binds the draft list to grid cells, each showing a draft's thumbnail and title. The cell body,
 * copy button and delete button each get a PaintDraftClickListener carrying the holder, the
 * adapter position and an action code of 0, 1 or 2. The activity field is handed to every view
 * holder when it is created. The drafts field must be assigned before the RecyclerView asks for a
 * count, since getItemCount reads its size directly.
 */
package com.brarorio.nortemex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.BitmapLoader;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintDraftActivity;
import paint.ui.DraftItem;
import paint.ui.PaintDraftClickListener;
import paint.ui.PaintDraftViewHolder;

import java.util.ArrayList;

public class PaintDraftGridAdapter extends RecyclerView.Adapter {
    public PaintDraftActivity activity;
    public ArrayList drafts;

    @Override
    public final int getItemCount() {
        return drafts.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PaintDraftViewHolder paintDraftViewHolder = (PaintDraftViewHolder) viewHolder;
        DraftItem draftItem = (DraftItem) drafts.get(position);
        BitmapLoader.INSTANCE.displayImage(paintDraftViewHolder.imageView, draftItem.imagePath);
        paintDraftViewHolder.textView.setText(draftItem.title);
        // The position is captured at bind time, so each listener refers to the position the cell
        // had when it was last bound.
        paintDraftViewHolder.view.setOnClickListener(new PaintDraftClickListener(paintDraftViewHolder, position, 0));
        paintDraftViewHolder.copyButton.setOnClickListener(new PaintDraftClickListener(paintDraftViewHolder, position, 1));
        paintDraftViewHolder.deleteButton.setOnClickListener(new PaintDraftClickListener(paintDraftViewHolder, position, 2));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.paint_draft_grid_item, viewGroup, false);
        PaintDraftViewHolder paintDraftViewHolder = new PaintDraftViewHolder(view, activity);
        // Every cell shows the copy button whatever the layout declares.
        paintDraftViewHolder.copyButton.setVisibility(View.VISIBLE);
        return paintDraftViewHolder;
    }
}
