/*
 * Tracks one banner of a batch by its index. A successful render goes to ExpressSizer on the
 * gateway's handler, and a failed render is posted as a TaskRunnable with code 5. Each impression
 * marks that index consumed in the container's AdBatch, which AdRotation then skips. The activity
 * is held weakly, so an ad that finishes rendering after the activity is gone or finishing is
 * destroyed instead of placed.
 */
package app.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.brarorio.nortemex.data.TaskRunnable;

import java.lang.ref.WeakReference;

/** ExpressAdInteractionListener implementation for a specific index. */
public final class ExpressAdCallback implements TTNativeExpressAd.ExpressAdInteractionListener {
    public final RewardedAdGateway controller;
    public final String slot;
    public final int index;
    public final TTNativeExpressAd expressAd;
    public final LinearLayout container;
    public final WeakReference activityRef;
    public final float widthDp;

    public ExpressAdCallback(RewardedAdGateway controller, String slot, int index, TTNativeExpressAd expressAd,
                             LinearLayout container, WeakReference activityRef, float widthDp) {
        this.controller = controller;
        this.slot = slot;
        this.index = index;
        this.expressAd = expressAd;
        this.container = container;
        this.activityRef = activityRef;
        this.widthDp = widthDp;
    }

    @Override
    public void onRenderSuccess(View adView, float width, float height) {
        Log.d("RewardedAdGateway", "横幅广告渲染成功, w=" + width + " h=" + height + " index=" + index);
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            RewardedAdGateway.destroyExpressAd(expressAd);
            return;
        }
        // The rendered height is passed as ExpressSizer's ratio argument. Storing and sizing the
        // view happen later, on the handler's thread.
        controller.mainHandler.post(new ExpressSizer(this, activity, adView, height));
    }

    @Override
    public void onRenderFail(View view, String message, int code) {
        Log.e("RewardedAdGateway", "横幅广告渲染失败, code: " + code + ", msg: " + message);
        controller.mainHandler.post(new TaskRunnable(5, this));
    }

    @Override
    public void onAdShow(View view, int adType) {
        String requestId = "?";
        // request_id is used only in the log. A null value or any throw leaves "?" in place.
        try {
            Object value = expressAd.getMediaExtraInfo().get("request_id");
            if (value != null) requestId = String.valueOf(value);
        } catch (Throwable ignored) {
        }
        Log.d("RewardedAdGateway", "横幅广告展示 slot=" + slot + " index=" + index + " request_id=" + requestId);
        // This is the same lock that AdRotation and ExpressSizer hold when they read the layout
        // maps. The bounds check ignores an index that falls outside the current batch's consumed
        // list.
        synchronized (controller.loadingLayouts) {
            AdBatch batch = (AdBatch) controller.batchByLayout.get(container);
            if (batch != null && index >= 0 && index < batch.consumed.size()) {
                batch.consumed.set(index, Boolean.TRUE);
            }
        }
    }

    @Override public void onAdClicked(View view, int adType) { Log.d("RewardedAdGateway", "横幅广告被点击"); }
}
