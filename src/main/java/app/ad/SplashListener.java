/*
 * Ends a displayed splash ad. Clicks and impressions are only logged, and closing releases the ad
 * through the gateway and then runs the request's completion task.
 */
package app.ad;

import android.util.Log;

import com.bytedance.sdk.openadsdk.CSJSplashAd;

/** SplashAdListener attached to a shown splash ad. */
public final class SplashListener implements CSJSplashAd.SplashAdListener {
    public final SplashLoadListener loader;

    public SplashListener(SplashLoadListener loader) {
        this.loader = loader;
    }

    @Override
    public void onSplashAdShow(CSJSplashAd splashAd) { Log.d("RewardedAdGateway", "开屏展示"); }

    @Override
    public void onSplashAdClick(CSJSplashAd splashAd) { Log.d("RewardedAdGateway", "开屏被点击"); }

    @Override
    public void onSplashAdClose(CSJSplashAd splashAd, int closeType) {
        Log.d("RewardedAdGateway", "开屏关闭 reason=" + closeType);
        SplashRequest request = loader.request;
        // The ad is released before onDone runs, so the completion task runs after the splash is
        // destroyed.
        RewardedAdGateway.destroySplashMediation(request.controller, splashAd);
        request.onDone.run();
    }
}
