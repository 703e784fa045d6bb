package app.handler;

import android.view.View;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.home.CallbackDispatcher;
import app.gallery.StorageUtils;

/**
 * OnlineClickListener —— click handling of the PaintOnlineActivity buttons:
 * <ul>
 * <li>kind 0: finish the activity.</li>
 * <li>kind 1: show the loading view and start loading on the manager's executor.</li>
 * <li>kind 2: ask for confirmation, then clear all boards.</li>
 * <li>any other kind: open a random board.</li>
 * </ul>
 */
public final class OnlineClickListener implements View.OnClickListener {

    public final PaintOnlineActivity activity;
    public final int kind;

    /**
     * kind picks the branch in onClick; any value above 2 opens a random board.
     */
    public OnlineClickListener(PaintOnlineActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0 -> {
                activity.finish();
            }
            case 1 -> {
                // Show the loading view, then run the load task with a callback to this activity.
                int i = PaintOnlineActivity.zeroCode;
                // 0 is View.VISIBLE; the loading view is shown before the task is queued so it is
                // visible while loading runs.
                activity.skeletonView.setVisibility(0);
                PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
                CallbackDispatcher callback = new CallbackDispatcher(5, activity);
                manager.executor.execute(new androidx.emoji2.text.m_2(manager, activity, callback, 5));
            }
            case 2 -> {
                // Confirm dialog; clearing happens in DialogClickListener2 kind 1.
                PaintOnlineActivity target = activity;
                // Passing this lets DialogClickListener2 kind 1 reach the activity through its
                // activity field.
                StorageUtils.showConfirmDialog(target, target.getString(R.string.paint_online_clear_all_tips),
                        new DialogClickListener2(1, this));
            }
            default -> {
                int i = PaintOnlineActivity.zeroCode;
                activity.loadBoard("https://sg.app-site.example/wbo/random");
            }
        }
    }
}
