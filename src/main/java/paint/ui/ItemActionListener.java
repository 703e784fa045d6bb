/*
 * Callbacks for actions on online paint items: open, delete, long press with its anchor view, and
 * pasting a link.
 */
package paint.ui;

import android.view.View;

import com.brarorio.nortemex.data.PaintOnlineInfo;

public interface ItemActionListener {
    public void onOpen(PaintOnlineInfo item);

    public void onDelete(PaintOnlineInfo item);

    public void onLongPress(View anchor, PaintOnlineInfo item);

    public void onPasteLink();
}
