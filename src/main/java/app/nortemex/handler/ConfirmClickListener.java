/*
 * Handles the confirm button of the two clear-all dialogs, using the stored which to pick the
 * draft list or the online board list. In each branch it dismisses the dialog, empties the
 * manager's in-memory drafts list, hands a task to that manager's executor, and refreshes the
 * screen right away. The owner object must match the branch: an ActionHolder whose target is a
 * PaintDraftActivity for 0, and an OnlineClickListener for any other value.
 */
package app.nortemex.handler;

import android.content.DialogInterface;

import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.PaintDraftManager;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.data.TaskRunnable;

import app.core.ActionHolder;
import app.core.AdTask;

/**
 * 两处确认弹窗「清空列表」的统一确认回调，which 区分清空草稿/在线画板列表。
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    /**
     * Branch selector fixed at construction; OnlineClickListener passes 1, which lands in the
     * default branch.
     */
    public final int which;
    public final Object owner;

    public ConfirmClickListener(int which, Object owner) {
        this.which = which;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.which) {
            case 0: {
                dialog.dismiss();
                PaintDraftManager manager = PaintDraftManager.INSTANCE;
                PaintDraftActivity activity = (PaintDraftActivity) ((ActionHolder) owner).getTarget();
                // Clearing the list on the calling thread before the executor task starts means
                // refreshDraftList below already sees an empty list without waiting for background
                // work.
                manager.drafts.clear();
                manager.executor.execute(new AdTask(1, manager, activity));
                activity.refreshDraftList();
                break;
            }
            default: {
                dialog.dismiss();
                PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
                // OnlineClickListener passes itself as owner, so the activity comes from its
                // public field.
                PaintOnlineActivity activity = ((OnlineClickListener) owner).activity;
                manager.drafts.clear();
                manager.executor.execute(new TaskRunnable(manager, activity));
                PaintOnlineActivity.updateBoardList(activity);
                break;
            }
        }
    }
}
