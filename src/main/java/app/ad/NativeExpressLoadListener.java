/*
 * Receives the result of one banner batch request for a container and slot and forwards it to the
 * gateway's handler. A failure is posted as a TaskRunnable with code 4, and a non-empty ad list as
 * an AdTask with code 4 that carries the list.
 */
package app.ad;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.brarorio.nortemex.data.TaskRunnable;

import app.core.AdTask;

import java.lang.ref.WeakReference;
import java.util.List;

/** Banner ad load listener; hands the loaded ads to the main thread. */
public final class NativeExpressLoadListener implements TTAdNative.NativeExpressAdListener {
    public final RewardedAdGateway controller;
    public final LinearLayout container;
    public final String slot;
    public final float widthDp;
    public final WeakReference<Activity> activityRef;

    public NativeExpressLoadListener(RewardedAdGateway controller, WeakReference<Activity> activityRef,
                                     LinearLayout container, String slot, float widthDp) {
        this.controller = controller;
        this.activityRef = activityRef;
        this.container = container;
        this.slot = slot;
        this.widthDp = widthDp;
    }

    @Override
    public void onError(int code, String message) {
        Log.e("RewardedAdGateway", "横幅广告加载失败, code: " + code + ", message: " + message);
        controller.mainHandler.post(new TaskRunnable(4, this));
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> adList) {
        // A null or empty list is only logged. Nothing is posted, so neither the error path nor
        // the load path runs for this request.
        if (adList == null || adList.isEmpty()) {
            Log.d("RewardedAdGateway", "横幅广告加载成功但无素材");
            return;
        }
        controller.mainHandler.post(new AdTask(4, adList, this));
    }
}
