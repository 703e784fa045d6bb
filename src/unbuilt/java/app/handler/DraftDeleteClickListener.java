/*
 * Handles the positive button of a dialog confirming deletion of a single draft: it closes the
 * dialog and hands the draft at the stored position in DraftStore's shared list to
 * DraftStore.deleteDraft along with the activity.
 */
package app.handler;

import android.content.DialogInterface;

import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.data.DraftStore;
import com.brarorio.nortemex.data.PaintDraftInfo;

/**
 * DraftDeleteClickListener — confirm deleting one draft.
 */
public final class DraftDeleteClickListener implements DialogInterface.OnClickListener {

    public final PaintDraftActivity activity;
    /**
     * Position in DraftStore.INSTANCE.drafts; it is read at click time, so it must still point at
     * the intended draft if the list changed after the dialog opened.
     */
    public final int index;

    public DraftDeleteClickListener(PaintDraftActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        dialog.cancel();
        int i = PaintDraftActivity.unusedCode;
        PaintDraftActivity draftActivity = activity;
        draftActivity.getClass();
        // Passes the activity as well as the draft being deleted.
        DraftStore.deleteDraft(draftActivity, (PaintDraftInfo) DraftStore.INSTANCE.drafts.get(index));
    }
}
