package app.ad;

import app.reward.RewardResultCallback;

/** Runs on the main looper: hands one rewarded-video outcome (amount, verified) to its callback. */
public final class ResultDispatcher implements Runnable {
    public final boolean verified;
    public final RewardResultCallback callback;
    public final int amount;

    public ResultDispatcher(boolean verified, RewardResultCallback callback, int amount) {
        this.verified = verified;
        this.callback = callback;
        this.amount = amount;
    }

    @Override
    public void run() {
        callback.onResult(amount, verified);
    }
}
