/*
 * Delivers the result of one rewarded video at most once. deliver cancels the pending timeout
 * task, wins a compare-and-set on done, destroys and clears the gateway's current rewarded ad,
 * then posts a ResultDispatcher to the main thread.
 */
package app.ad;

import android.util.Log;

import com.brarorio.nortemex.data.TaskRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

import app.reward.RewardResultCallback;

/**
 * 一次激励视频的结果投递：只投递一次，投递前清理当前激励视频广告。
 */
public final class RewardedAdCallback {
    public final RewardResultCallback callback;
    public final RewardedAdGateway gateway;
    public final TaskRunnable timeoutTask;
    public final AtomicBoolean done;
    public volatile boolean finished;
    public volatile int retryCount;

    public RewardedAdCallback(RewardedAdGateway gateway, RewardResultCallback callback) {
        this.gateway = gateway;
        this.done = new AtomicBoolean(false);
        this.timeoutTask = new TaskRunnable(7, this);
        this.callback = callback;
    }

    public final void deliver(int errorCode, boolean verify) {
        RewardedAdGateway gateway = this.gateway;
        gateway.mainHandler.removeCallbacks(this.timeoutTask);
        // Only the first call gets past here. A later call, such as a timeout after a real result,
        // still removes the timeout task above but delivers nothing.
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        RewardedAdGateway.destroyRewardAd(gateway.rewardVideoAd);
        gateway.rewardVideoAd = null;
        RewardResultCallback callback = this.callback;
        if (callback == null) {
            Log.d("RewardedAdGateway", "callback 为空，本次广告无接收方");
        } else {
            gateway.mainHandler.post(new ResultDispatcher(verify, callback, errorCode));
        }
    }
}
