/*
 * Row holder that keeps only a reference to its PaintOnlineAdapter and looks up no child views.
 */
package paint.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.adapter.PaintOnlineAdapter;

public final class OnlineAdapterHolder
extends RecyclerView.ViewHolder {
    public final PaintOnlineAdapter adapter;

    public OnlineAdapterHolder(PaintOnlineAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
    }
}
