/*
 * Confirm handler that closes the dialog and opens the draft at a fixed position in
 * PaintDraftManager's shared drafts list.
 */
package app.nortemex.handler;

import android.content.DialogInterface;

import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.data.PaintDraftInfo;
import com.brarorio.nortemex.data.PaintDraftManager;

/**
 * 草稿「应用」确认回调：打开对应位置的草稿。
 */
public final class DraftDeleteListener implements DialogInterface.OnClickListener {

    public final PaintDraftActivity activity;
    /**
     * Index into PaintDraftManager.INSTANCE.drafts captured when the dialog was built; it must
     * still be in range at click time or get throws IndexOutOfBoundsException.
     */
    public final int position;

    public DraftDeleteListener(PaintDraftActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Calls cancel after dismiss, so any cancel listener on the dialog also runs.
        dialog.cancel();
        PaintDraftActivity activity = this.activity;
        PaintDraftManager.openDraft(activity, (PaintDraftInfo) PaintDraftManager.INSTANCE.drafts.get(position));
    }
}
