package app.ui.dialogs;

import android.view.View;

import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

public final class DeleteActionListener implements View.OnClickListener {
    public final OnlineBoardActionsDialogFragment dialogFragment;
    public final long boardId;

    public DeleteActionListener(OnlineBoardActionsDialogFragment dialogFragment, long boardId) {
        this.dialogFragment = dialogFragment;
        this.boardId = boardId;
    }

    @Override
    public final void onClick(View view) {
        OnlineBoardActionsDialogFragment fragment = this.dialogFragment;
        fragment.dismissAllowingStateLoss();
        Object listener = fragment.actionListener;
        // With no action listener set, the click only closes the dialog. The board id is passed on
        // unchanged.
        if (listener != null) {
            ((BoardActionListener) listener).onDelete(this.boardId);
        }
    }
}
