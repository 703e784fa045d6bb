/*
 * Records the result of Pangle SDK startup in the gateway's sdkReady flag: true on success and
 * false on failure, each with a log line.
 */
package app.ad;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/** Pangle SDK initialization callback. */
public final class SdkStartCallback implements TTAdSdk.Callback {
    public final RewardedAdGateway controller;

    public SdkStartCallback(RewardedAdGateway controller) {
        this.controller = controller;
    }

    @Override
    public void success() {
        controller.sdkReady = true;
        Log.d("RewardedAdGateway", "穿山甲SDK-start-success");
    }

    @Override
    public void fail(int code, String message) {
        // The flag is set on failure as well, so a failed start clears any earlier true value.
        controller.sdkReady = false;
        Log.e("RewardedAdGateway", "穿山甲SDK-start-fail code=" + code + " msg=" + message);
    }
}
