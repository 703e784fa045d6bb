/*
 * Click listener for the online board list, with the action chosen at construction. Action 0
 * closes the screen. Action 1 shows the skeleton view and starts a reload on PaintOnlineManager's
 * executor. Action 2 asks for confirmation before clearing the list. Any other value opens a new
 * board at the random path.
 */
package app.nortemex.handler;

import android.view.View;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.MultiActionRunnable;
import com.brarorio.nortemex.data.PaintOnlineManager;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.home.CallbackDispatcher;

import app.core.ConfirmDialog;

/**
 * 在线画板列表的返回 / 刷新 / 清空列表 / 开始绘画点击监听。
 */
public final class OnlineClickListener implements View.OnClickListener {

    public final int action;
    public final PaintOnlineActivity activity;

    public OnlineClickListener(PaintOnlineActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                // The skeleton placeholder is shown before the background reload is queued, so it
                // is up for the whole fetch.
                activity.skeletonView.setVisibility(View.VISIBLE);
                PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
                // Passed with the activity into the background task along with mode 2.
                CallbackDispatcher afterEmpty = new CallbackDispatcher(7, activity);
                manager.executor.execute(new MultiActionRunnable(manager, activity, afterEmpty, 2));
                break;
            case 2:
                // Passing this with 1 sends the confirm click to ConfirmClickListener's default
                // branch, which reads this listener's activity field.
                ConfirmDialog.showConfirm(activity, activity.getString(R.string.paint_online_clear_all_tips), new ConfirmClickListener(1, this));
                break;
            default:
                activity.openPaintUrl(BuildConfig.MP_WBO_BASE + "/random");
                break;
        }
    }
}
