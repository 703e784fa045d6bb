/*
 * Confirm handler for deleting one online board record: it closes the dialog, deletes the record
 * whose id the item holds, then rebuilds the board list.
 */
package app.nortemex.handler;

import android.content.DialogInterface;

import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.PaintOnlineInfo;
import com.brarorio.nortemex.data.PaintOnlineManager;

/**
 * 删除确认的回调：按 id 删除记录并刷新列表。
 */
public final class ClearListener implements DialogInterface.OnClickListener {

    public final PaintOnlineActivity activity;
    public final PaintOnlineInfo item;

    public ClearListener(PaintOnlineActivity activity, PaintOnlineInfo item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismiss comes first so the dialog is gone even if the delete or the refresh throws.
        dialog.dismiss();
        PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
        long id = this.item.id;
        PaintOnlineActivity activity = this.activity;
        manager.deleteDraftInfoById(activity, id);
        // Refresh runs after deleteDraftInfoById returns, so the list is rebuilt from data without
        // the removed id.
        PaintOnlineActivity.updateBoardList(activity);
    }
}
