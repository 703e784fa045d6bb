/*
 * Handles the user's choices in a banner's dislike panel. Cancel and panel display are only
 * logged, while a selection is passed on through the gateway's handler.
 */
package app.ad;

import android.util.Log;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.brarorio.nortemex.data.TaskRunnable;

/** Dislike callback for the close operation on a banner ad. */
public final class DislikeCallback implements TTAdDislike.DislikeInteractionCallback {
    public final RewardedAdGateway controller;
    public final LinearLayout container;

    public DislikeCallback(RewardedAdGateway controller, LinearLayout container) {
        this.controller = controller;
        this.container = container;
    }

    @Override
    public void onCancel() { Log.d("RewardedAdGateway", "横幅广告关闭操作取消"); }

    @Override
    public void onShow() { Log.d("RewardedAdGateway", "横幅广告关闭面板展示"); }

    @Override
    public void onSelected(int position, String value, boolean enforce) {
        Log.d("RewardedAdGateway", "横幅广告被关闭，原因：" + value);
        // The follow-up runs on the handler's thread rather than in this SDK callback, and it
        // carries code 6 together with this callback and its container.
        controller.mainHandler.post(new TaskRunnable(6, this));
    }
}
