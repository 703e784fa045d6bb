/*
 * Handles the load and render results of one SplashRequest. A loaded ad is shown in the request's
 * container when the activity is alive and the request is not cancelled, and its SplashListener
 * runs onDone on close. A load failure, a null ad, a show exception and a render failure each run
 * onDone directly, and destroy the ad where there is one.
 */
package app.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.nortemex.handler.BackgroundTask;

import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;

/** CSJSplashAdListener implementation for the Pangle splash slot. */
public final class SplashLoadListener implements TTAdNative.CSJSplashAdListener {
    public final SplashRequest request;

    public SplashLoadListener(SplashRequest request) {
        this.request = request;
    }

    @Override
    public void onSplashLoadSuccess(CSJSplashAd splashAd) {
        SplashRequest req = request;
        RewardedAdGateway controller = req.controller;
        FrameLayout container = req.container;
        BackgroundTask finish = req.onDone;
        if (splashAd == null) {
            finish.run();
            return;
        }
        // request_id is only logged, and a throw while reading it is caught so it cannot stop the
        // show.
        try {
            Log.d("RewardedAdGateway", "开屏加载成功 request_id=" + splashAd.getMediaExtraInfo().get("request_id"));
        } catch (Throwable ignored) {
            Log.d("RewardedAdGateway", "开屏加载成功（request_id 不可取）");
        }
        Activity activity = (Activity) req.activityRef.get();
        // A gone activity or a cancelled request destroys the ad and returns without running
        // onDone.
        if (activity == null || activity.isFinishing() || req.cancelled.get()) {
            RewardedAdGateway.destroySplashMediation(controller, splashAd);
            return;
        }
        splashAd.setSplashAdListener(new SplashListener(this));
        // The container becomes visible before the splash view is placed in it.
        container.setVisibility(View.VISIBLE);
        try {
            // When this succeeds, onDone waits for SplashListener's close callback.
            splashAd.showSplashView(container);
        } catch (Throwable e) {
            Log.e("RewardedAdGateway", "开屏展示异常", e);
            RewardedAdGateway.destroySplashMediation(controller, splashAd);
            finish.run();
        }
    }

    @Override
    public void onSplashLoadFail(CSJAdError error) {
        Log.d("RewardedAdGateway", "开屏加载失败："
                 + (error == null ? "unknown" : error.getCode() + " " + error.getMsg()));
        request.onDone.run();
    }

    @Override
    public void onSplashRenderSuccess(CSJSplashAd splashAd) {
        Log.d("RewardedAdGateway", "开屏模板渲染完成");
    }

    @Override
    public void onSplashRenderFail(CSJSplashAd splashAd, CSJAdError error) {
        Log.d("RewardedAdGateway", "开屏模板渲染失败，收起遮罩："
                 + (error == null ? "unknown" : error.getCode() + " " + error.getMsg()));
        SplashRequest req = request;
        // A render failure comes after a load, so the ad exists and is destroyed before onDone
        // runs.
        RewardedAdGateway.destroySplashMediation(req.controller, splashAd);
        req.onDone.run();
    }
}
