/*
 * Drives one rewarded-video request. Load errors and null ads deliver 0 with false to the shared
 * state, and a loaded ad is stored on the gateway. When caching completes, the ad is shown on the
 * weakly held activity with a RewardInteractionListener attached, unless the state's done flag
 * shows the load window has closed.
 */
package app.ad;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.lang.ref.WeakReference;

/** Loads a rewarded video and shows it once cached, unless the load window has passed. */
public final class RewardVideoLoadListener implements TTAdNative.RewardVideoAdListener {
    public final RewardedAdGateway controller;
    public final RewardedAdCallback state;
    public final WeakReference activityRef;

    public RewardVideoLoadListener(RewardedAdGateway controller, RewardedAdCallback state, WeakReference activityRef) {
        this.controller = controller;
        this.state = state;
        this.activityRef = activityRef;
    }

    @Override
    public void onError(int code, String message) {
        Log.e("RewardedAdGateway", "激励视频广告加载失败, code: " + code + ", message: " + message);
        state.deliver(0, false);
    }
    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        if (ad == null) { Log.e("RewardedAdGateway", "激励视频广告加载成功但对象为空"); state.deliver(0, false); return; }
        Log.d("RewardedAdGateway", "激励视频广告加载成功-类型=" + ad.getInteractionType());
        /* Cache the ad; it is shown from onRewardVideoCached. */
        controller.rewardVideoAd = ad;
    }
    /**
     * The no-argument variant stays empty, because all showing happens in the overload that
     * receives the ad.
     */
    @Override public void onRewardVideoCached() {}
    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
        if (ad == null) { Log.e("RewardedAdGateway", "激励视频缓存完成但对象为空"); state.deliver(0, false); return; }
        // A set done flag means this request is past its load window, so the ad is destroyed and
        // nothing is delivered from here.
        if (state.done.get()) {
            Log.d("RewardedAdGateway", "激励视频已过加载窗口，丢弃不展示");
            RewardedAdGateway.destroyRewardAd(ad);
            return;
        }
        Log.d("RewardedAdGateway", "激励视频广告预缓存完成");
        controller.rewardVideoAd = ad;
        // The listener is attached before showing, so show, reward and close events reach this
        // same state object.
        ad.setRewardAdInteractionListener(new RewardInteractionListener(this));
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.d("RewardedAdGateway", "激励视频展示时界面已销毁");
            state.deliver(0, false);
            return;
        }
        try {
            ad.showRewardVideoAd(activity);
        } catch (Throwable e) {
            Log.e("RewardedAdGateway", "激励视频展示异常", e);
            state.deliver(0, false);
        }
    }
}
