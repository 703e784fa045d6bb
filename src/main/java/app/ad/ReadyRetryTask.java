package app.ad;

/** Posted every 500 ms by RewardedAdGateway.runWhenReady while the SDK is not ready; tries again with one retry less. */
public final class ReadyRetryTask implements Runnable {
    public final RewardedAdGateway gateway;
    public final Runnable action;
    public final int retriesLeft;

    public ReadyRetryTask(RewardedAdGateway gateway, Runnable action, int retriesLeft) {
        this.gateway = gateway;
        this.action = action;
        this.retriesLeft = retriesLeft;
    }

    @Override
    public void run() {
        gateway.runWhenReady(action, retriesLeft - 1);
    }
}
