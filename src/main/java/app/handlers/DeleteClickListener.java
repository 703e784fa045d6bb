/*
 * Handles the delete action in the online board actions dialog. It closes the dialog first and
 * then passes the board id to the dialog's listener, which it casts to FrameProgressListener.
 */
package app.handlers;

import android.view.View;

import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

public final class DeleteClickListener implements View.OnClickListener {
    public final OnlineBoardActionsDialogFragment dialogFragment;
    public final long boardId;

    public DeleteClickListener(OnlineBoardActionsDialogFragment dialogFragment, long boardId) {
        this.dialogFragment = dialogFragment;
        this.boardId = boardId;
    }

    @Override
    public final void onClick(View view) {
        OnlineBoardActionsDialogFragment fragment = this.dialogFragment;
        fragment.dismissAllowingStateLoss();
        Object listener = fragment.listener;
        // With no listener attached, the click only closes the dialog.
        if (listener != null) {
            ((FrameProgressListener) listener).onDelete(this.boardId);
        }
    }
}
