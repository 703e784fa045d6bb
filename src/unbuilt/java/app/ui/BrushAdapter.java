/*
 * Shows brushes as thumbnails and marks the one whose id equals selectedId with a highlighted
 * background. Each created holder gets an AdapterBinding pointing back at this adapter, so the
 * holder's click handler can update selectedId and selectedPosition and reach the listener.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AdapterBinding;
import app.handler.CallbackRelay;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.paint.BrushRes;

import java.util.ArrayList;

public final class BrushAdapter extends RecyclerView.Adapter {
    public ArrayList<BrushRes> brushes;
    public CallbackRelay listener;
    public String selectedId;
    /**
     * Position of the last clicked row; it starts at 0 and is used to redraw the previously
     * highlighted row.
     */
    public int selectedPosition;

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_brush, parent, false);
        AdapterBinding binding = new AdapterBinding(15, this);

        BrushViewHolder viewHolder = new BrushViewHolder(view);
        viewHolder.adapter = binding;
        viewHolder.imageView = (ImageView) view.findViewById(R.id.iv_brush);
        view.setOnClickListener(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BrushViewHolder viewHolder = (BrushViewHolder) holder;
        BrushRes brushRes = brushes.get(position);

        int bgRes;
        // Selection is matched by id, not by position, so a null selectedId highlights nothing;
        // the brush id itself must be non-null because equals is called on it.
        if (brushRes.getId().equals(selectedId)) {
            bgRes = R.drawable.bg_brush_thumb_selected;
        } else {
            bgRes = R.drawable.bg_brush_thumb;
        }

        ImageView imageView = viewHolder.imageView;
        imageView.setBackgroundResource(bgRes);

        int iconRes = brushRes.getResBrushIcon();
        imageView.setImageResource(iconRes);
    }

    @Override
    public int getItemCount() {
        return brushes.size();
    }
}
