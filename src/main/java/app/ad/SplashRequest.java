/*
 * Starts one splash ad load on the weakly held activity. It passes itself to SplashLoadListener so
 * the listener can reach the gateway, the container, the cancellation flag and the completion
 * task. A missing manager or any thrown error runs onDone at once.
 */
package app.ad;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import app.nortemex.handler.BackgroundTask;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/** Requests the Pangle splash ad unless the activity is gone or the request was cancelled. */
public final class SplashRequest implements Runnable {
    public final RewardedAdGateway controller;
    public final BackgroundTask onDone;
    /**
     * This flag is checked here before the request and again by SplashLoadListener after loading.
     */
    public final AtomicBoolean cancelled;
    public final FrameLayout container;
    public final WeakReference activityRef;

    public SplashRequest(RewardedAdGateway controller, WeakReference activityRef, AtomicBoolean cancelled,
                         BackgroundTask onDone, FrameLayout container) {
        this.controller = controller;
        this.activityRef = activityRef;
        this.cancelled = cancelled;
        this.onDone = onDone;
        this.container = container;
    }

    @Override
    public void run() {
        Activity cur = (Activity) activityRef.get();
        BackgroundTask finish = onDone;
        // Unlike the failure paths below, this early return does not run onDone.
        if (cur == null || cur.isFinishing() || cancelled.get()) {
            return;
        }
        AdSlot slot = new AdSlot.Builder().setCodeId("YOUR_SPLASH_CODE_ID")
                .setSupportDeepLink(false).setImageAcceptedSize(1080, 1920)
                .setExpressViewAcceptedSize(375f, 667f).build();
        try {
            TTAdManager manager = TTAdSdk.getAdManager();
            if (manager == null) { finish.run(); return; }
            // The final argument is the load timeout of 3500 ms.
            manager.createAdNative(cur)
                    .loadSplashAd(slot, new SplashLoadListener(this), 3500);
        } catch (Throwable e) {
            Log.e("RewardedAdGateway", "开屏请求异常", e);
            finish.run();
        }
    }
}
