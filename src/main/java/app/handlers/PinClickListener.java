/*
 * Handles the pin action of the online board actions dialog. It closes the dialog and reports the
 * new pin state for the board's file to the listener.
 */
package app.handlers;

import android.view.View;

import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

public final class PinClickListener implements View.OnClickListener {
    public final OnlineBoardActionsDialogFragment dialogFragment;
    public final String filePath;
    public final long boardId;
    /**
     * The pin state at the time the dialog was built. The listener gets its opposite, so true
     * sends onPin(path, id, false).
     */
    public final boolean wasPinned;

    public PinClickListener(OnlineBoardActionsDialogFragment dialogFragment, String filePath, long boardId, boolean wasPinned) {
        this.dialogFragment = dialogFragment;
        this.filePath = filePath;
        this.boardId = boardId;
        this.wasPinned = wasPinned;
    }

    @Override
    public final void onClick(View view) {
        OnlineBoardActionsDialogFragment fragment = this.dialogFragment;
        // The dialog closes before the listener runs, and it closes even when no listener is set.
        fragment.dismissAllowingStateLoss();
        Object listener = fragment.listener;
        if (listener != null) {
            // Toggle the current pin state
            ((FrameProgressListener) listener).onPin(this.filePath, this.boardId, !this.wasPinned);
        }
    }
}
