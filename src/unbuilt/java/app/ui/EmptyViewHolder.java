/*
 * Row shown when the online board list is empty; it keeps the adapter so its paste button can
 * reach the adapter's listener.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class EmptyViewHolder extends RecyclerView.ViewHolder {
    public final OnlineBoardAdapter owner;

    public EmptyViewHolder(OnlineBoardAdapter owner, View itemView) {
        super(itemView);
        this.owner = owner;
    }

}
