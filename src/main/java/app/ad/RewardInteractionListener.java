/*
 * Turns rewarded-video playback events into a single result on the shared RewardedAdCallback
 * state. Showing cancels the load timeout, and a valid reward records the largest amount and sets
 * finished. Close or a playback error delivers the result, while click, completion and skip are
 * only logged.
 */
package app.ad;

import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/** 激励视频交互回调：记录奖励，并在关闭或出错时回传结果。 */
public final class RewardInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {
    public final RewardVideoLoadListener loader;

    public RewardInteractionListener(RewardVideoLoadListener loader) {
        this.loader = loader;
    }

    @Override
    public void onAdShow() {
        Log.d("RewardedAdGateway", "激励视频广告展示");
        RewardedAdCallback state = loader.state;
        // Once the video is on screen the pending timeoutTask must not fire, so it is removed from
        // the gateway's handler.
        state.gateway.mainHandler.removeCallbacks(state.timeoutTask);
    }
    @Override
    public void onAdVideoBarClick() { Log.d("RewardedAdGateway", "激励视频广告被点击"); }
    @Override
    public void onAdClose() {
        Log.d("RewardedAdGateway", "激励视频广告关闭");
        RewardedAdCallback state = loader.state;
        // The recorded amount is delivered with true only when a valid reward arrived with an
        // amount above zero. Otherwise 0 is delivered with false.
        if (state.finished && state.retryCount > 0) {
            state.deliver(state.retryCount, true);
        } else {
            state.deliver(0, false);
        }
    }
    @Override
    public void onVideoComplete() { Log.d("RewardedAdGateway", "激励视频广告播放完成"); }
    @Override
    public void onVideoError() {
        Log.e("RewardedAdGateway", "激励视频广告播放出错");
        loader.state.deliver(0, false);
    }
    @Override
    public void onRewardArrived(boolean rewardValid, int rewardType, Bundle extraInfo) {
        Log.d("RewardedAdGateway", "激励达成-" + rewardValid + "-" + rewardType);
        if (!rewardValid || extraInfo == null) return;
        String rewardName = extraInfo.getString("reward_extra_key_reward_name");
        int rewardAmount = extraInfo.getInt("reward_extra_key_reward_amount");
        Log.d("RewardedAdGateway", "奖励有效，获取 " + rewardAmount + rewardName);
        RewardedAdCallback state = loader.state;
        // The highest amount seen is kept: rewards of 3 then 1 leave retryCount at 3 when it
        // started at or below 3.
        if (rewardAmount > state.retryCount) {
            state.retryCount = rewardAmount;
        }
        state.finished = true;
    }
    /** 奖励由 {@link #onRewardArrived} 处理。 */
    @Override
    public void onRewardVerify(boolean rewardValid, int rewardType, String rewardName,
                               int rewardAmount, String extraInfo) {
    }
    @Override
    public void onSkippedVideo() { Log.d("RewardedAdGateway", "激励视频广告被跳过"); }
}
