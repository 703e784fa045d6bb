/*
 * Callbacks the online board list raises for opening, deleting and long-pressing a board, and for
 * the paste-link button on the empty row.
 */
package app.ui;

import android.view.View;

import com.brarorio.nortemex.data.OnlineBoardItem;

public interface OnItemActionListener {
    void onOpen(OnlineBoardItem item);

    void onDelete(OnlineBoardItem item);

    void onLongPress(View view, OnlineBoardItem item);

    void onPasteLink();
}
