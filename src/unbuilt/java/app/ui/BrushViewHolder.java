/*
 * Handles a tap on one brush thumbnail: moves the adapter's selection to the tapped row and, when
 * a listener is set, puts the chosen brush into the brush dialog and tells the dialog's tool
 * listener.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AdapterBinding;
import app.handler.CallbackRelay;
import app.handler.PaintToolListener;

import com.brarorio.nortemex.paint.BrushRes;
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment;

import java.util.ArrayList;

public final class BrushViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView imageView;

    public AdapterBinding adapter;

    public BrushViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        AdapterBinding adapter = this.adapter;
        if (adapter != null) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or laid out
            // anew; the tap is ignored then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            BrushAdapter brushAdapter = (BrushAdapter) adapter.owner;
            ArrayList<BrushRes> list = brushAdapter.brushes;

            // Both the old and the new row are redrawn so one loses and the other gains the
            // selected background; moving from 2 to 5 rebinds rows 2 and 5, which read the updated
            // selectedId when they are bound.
            brushAdapter.notifyItemChanged(brushAdapter.selectedPosition);
            brushAdapter.notifyItemChanged(position);
            brushAdapter.selectedPosition = position;
            BrushRes brushRes = list.get(position);
            brushAdapter.selectedId = brushRes.getId();
            CallbackRelay listener = brushAdapter.listener;
            if (listener != null) {
                BrushDialogFragment fragment = (BrushDialogFragment) listener.target;
                String label = (String) listener.label;
                fragment.selectBrushInfo.res = list.get(position);
                BrushRes res = fragment.selectBrushInfo.res;
                if (res != null) {
                    String name = fragment.getString(res.getName());
                    TextView nameText = fragment.brushNameText;
                    if (nameText != null) {
                        // The prefix comes from the relay's label, so a label "Brush" and a name
                        // "Pencil" show "Brush: Pencil".
                        nameText.setText(label + ": " + name);
                    }
                }
                // The preview is refreshed and the tool listener told only after the dialog's
                // selection info holds the new brush.
                fragment.updateBrushPreview();
                PaintToolListener toolListener = fragment.toolListener;
                if (toolListener != null) {
                    toolListener.onBrushChanged(fragment.selectBrushInfo);
                }
            }
        }
    }
}
