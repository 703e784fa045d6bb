/*
 * Acts as a process-wide gateway that starts the ad SDK, requests express banner ads into
 * LinearLayout containers, swaps cached banner views into them, and tears ad objects down.
 * Per-container state lives in maps keyed by the container. The monitor of loadingLayouts guards
 * every map except timeoutTasks, which has its own lock. Banner work needs isSdkReady, so initSdk
 * must have succeeded and sdkReady must be set. loadBanner first releases the container and then
 * hands results to NativeExpressLoadListener, while scheduleTimeout queues an AdRotation on the
 * main handler.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.brarorio.nortemex.SysApplication;
import com.brarorio.nortemex.data.AppGlobals;

import app.util.AppHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 穿山甲广告网关：SDK 初始化、横幅模板广告的加载与本地轮换、广告资源清理。
 */
public final class RewardedAdGateway {

    /**
     * Shared instance; the constructor is public, so any other instance gets its own separate
     * maps.
     */
    public static final RewardedAdGateway instance = new RewardedAdGateway();

    /**
     * Bound to the main looper, so every timeout, retry, hide and result runnable posted here runs
     * on the UI thread.
     */
    public final Handler mainHandler;
    /**
     * Claimed by the first initSdk call that passes the quiet-period check; reset to false on each
     * failure path so a later call can try again.
     */
    public final AtomicBoolean initStarted;
    /**
     * One of three conditions checked by isSdkReady; volatile so a write from another thread is
     * seen there.
     */
    public volatile boolean sdkReady;
    /**
     * releaseBanner removes an entry here only when its batch is older than 50 minutes.
     */
    public final HashMap<String, AdBatch> batchByKey;
    public final HashMap<LinearLayout, AdBatch> batchByLayout;
    public final HashMap<LinearLayout, List<View>> viewsByLayout;
    public final HashMap<LinearLayout, Integer> indexByLayout;
    public final HashMap<LinearLayout, Runnable> timeoutTasks;
    /**
     * Its monitor also guards batchByKey, batchByLayout, viewsByLayout and indexByLayout.
     */
    public final HashMap<LinearLayout, List<TTNativeExpressAd>> loadingLayouts;
    /**
     * RewardedAdCallback.deliver destroys this ad and sets the field to null.
     */
    public TTRewardVideoAd rewardVideoAd;

    public RewardedAdGateway() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.initStarted = new AtomicBoolean(false);
        this.loadingLayouts = new HashMap<>();
        this.viewsByLayout = new HashMap<>();
        this.indexByLayout = new HashMap<>();
        this.batchByKey = new HashMap<>();
        this.batchByLayout = new HashMap<>();
        this.timeoutTasks = new HashMap<>();
    }

    public static void destroySplashMediation(RewardedAdGateway gateway, CSJSplashAd ad) {
        // Throws NullPointerException when gateway is null; gateway is otherwise unused.
        gateway.getClass();
        if (ad != null) {
            // A cleanup failure is logged and swallowed so it never reaches the caller.
            try {
                if (ad.getMediationManager() != null) {
                    ad.getMediationManager().destroy();
                }
            } catch (Throwable t) {
                Log.e("RewardedAdGateway", "开屏 mediation 清理异常", t);
            }
        }
    }

    public static boolean isPersonalizedAdsEnabled(RewardedAdGateway gateway) {
        Context context = AppGlobals.app;
        // Without an application context the preference cannot be read, so personalised ads count
        // as off.
        if (context == null) {
            return false;
        }

        try {
            // A missing key means enabled; a failed read counts as off.
            return context.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE).getBoolean("ad_personal_ads_enable", true);
        } catch (Throwable t) {
            Log.e("RewardedAdGateway", "读取个性化广告开关失败，按关闭处理", t);
            return false;
        }
    }

    public static void destroyExpressAd(TTNativeExpressAd ad) {
        if (ad != null) {
            // The listener reset and destroy each sit in their own try, so a failing listener
            // reset still lets destroy run.
            try {
                ad.setExpressInteractionListener((TTNativeExpressAd.ExpressAdInteractionListener) null);
            } catch (Throwable t) {
                Log.e("RewardedAdGateway", "横幅广告监听解除异常", t);
            }

            try {
                ad.destroy();
            } catch (Throwable t) {
                Log.e("RewardedAdGateway", "横幅广告资源清理异常", t);
            }
        }
    }

    /** 批量清理穿山甲横幅广告 */
    public static void destroyExpressAds(List ads) {
        // A null list does nothing, and null elements are skipped by destroyExpressAd.
        if (ads != null) {
            for (TTNativeExpressAd ad : (List<TTNativeExpressAd>) ads) {
                destroyExpressAd(ad);
            }
        }
    }

    /** 本地日期早于 2026-11-11 时处于广告静默期。 */
    public static boolean isQuietPeriod() {
        try {
            // yyyy-MM-dd with Locale.US gives zero-padded ASCII digits, so string order matches
            // date order; the date is taken in the device's default time zone.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(System.currentTimeMillis()));
            return today.compareTo("2026-11-11") < 0;
        } catch (Throwable t) {
            // A formatting failure counts as outside the quiet period.
            return false;
        }
    }

    public static void destroyRewardAd(TTRewardVideoAd ad) {
        if (ad != null) {
            // Only the mediation manager is destroyed and the listener cleared, each in its own
            // try so one failure does not skip the other.
            try {
                if (ad.getMediationManager() != null) {
                    ad.getMediationManager().destroy();
                }
            } catch (Throwable t) {
                Log.e("RewardedAdGateway", "广告 mediation 清理异常", t);
            }

            try {
                ad.setRewardAdInteractionListener(null);
            } catch (Throwable t) {
                Log.e("RewardedAdGateway", "广告监听解除异常", t);
            }
        }
    }

    /** 为一条横幅模板广告设置交互监听和 dislike 回调。 */
    public final void bindExpressAd(WeakReference<Activity> activityRef, LinearLayout container, String cacheKey, float aspectRatio, TTNativeExpressAd ad, int viewIndex) {
        ad.setExpressInteractionListener(new ExpressAdCallback(this, cacheKey, viewIndex, ad, container, activityRef, aspectRatio));

        // The dislike callback needs a live activity. When the activity is gone or finishing, the
        // ad keeps its interaction listener but gets no dislike callback.
        Activity dislikeActivity = activityRef.get();
        if (dislikeActivity != null && !dislikeActivity.isFinishing()) {
            ad.setDislikeCallback(dislikeActivity, new DislikeCallback(this, container));
        }

    }

    public final void cancelTimeout(LinearLayout container) {
        Runnable task;
        // The task is removed under the timeoutTasks lock, but removeCallbacks runs outside it. A
        // null task means nothing was scheduled for this container.
        synchronized (this.timeoutTasks) {
            task = (Runnable) this.timeoutTasks.remove(container);
        }

        if (task != null) {
            this.mainHandler.removeCallbacks(task);
        }

    }

    // ================== 横幅：模板广告 ==================

    /**
     * 释放容器上的横幅：取消超时任务并清除该容器的状态；所属批次已超过 50 分钟则整批销毁，
     * 最后把 ContainerHider 投递到主线程。
     */
    public final void releaseBanner(LinearLayout container) {
        if (container == null) {
            return;
        }

        // Cancelling first leaves no pending rotation task for a container whose state is cleared
        // below.
        this.cancelTimeout(container);
        AdBatch associated;
        // All four container entries go in one lock hold, so switchToCached never sees a
        // half-cleared container.
        synchronized (this.loadingLayouts) {
            associated = (AdBatch) this.batchByLayout.remove(container);
            this.loadingLayouts.remove(container);
            this.viewsByLayout.remove(container);
            this.indexByLayout.remove(container);
        }

        // The age limit is 3,000,000 ms. A batch created 10 minutes ago stays in batchByKey with
        // its ads alive, while one created 51 minutes ago is unmapped and all its ads are
        // destroyed.
        if (associated != null && System.currentTimeMillis() - associated.createdAt > 50 * 60 * 1000L) {
            synchronized (this.loadingLayouts) {
                this.batchByKey.remove(associated.key);
            }
            destroyExpressAds(associated.ads);
        }

        // Posted rather than run inline, so the hide happens on the main thread wherever
        // releaseBanner is called from.
        this.mainHandler.post(new ContainerHider(container, 1));
    }

    /** 穿山甲 SDK 初始化；静默期内跳过，初始化失败后允许再次尝试。 */
    public final void initSdk() {
        // Returns before initStarted is touched, so a call made after the quiet period can still
        // initialise.
        if (isQuietPeriod()) {
            Log.d("RewardedAdGateway", "广告静默窗内（本地日期早于 2026-11-11），不初始化 SDK");
            return;
        }
        // Only one caller proceeds until a failure resets the flag; concurrent callers return
        // silently.
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }
        SysApplication app = AppGlobals.app;
        // Resetting the flag lets a call made after the application is set up try again.
        if (app == null) {
            Log.e("RewardedAdGateway","穿山甲SDK初始化跳过：AppContext 尚未就绪");
            this.initStarted.set(false);
            return;
        }

        TTAdConfig config = new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .appName("魔法兔")
                .titleBarTheme(1)
                .allowShowNotify(false)
                .debug(false)
                .themeStatus(0)
                .supportMultiProcess(false)
                .useMediation(true)
                .customController(new CustomController(this))
                .build();

        // An exception from init is handled the same as a false result, which resets initStarted.
        boolean initResult = false;
        try {
            initResult = TTAdSdk.init(app, config);
        } catch (Throwable t) {
            Log.e("RewardedAdGateway","穿山甲SDK-init-异常",t);
        }
        if (!initResult) {
            Log.e("RewardedAdGateway", "穿山甲SDK-init-失败");
            this.initStarted.set(false);
        } else {
            // start runs only after init returned true.
            TTAdSdk.start(new SdkStartCallback(this));
        }
    }

    /** SDK 是否已就绪。 */
    public final boolean isSdkReady() {
        // All three must hold: the gateway's flag, the SDK's own init result and a non-null ad
        // manager.
        return this.sdkReady && TTAdSdk.isInitSuccess()
                && TTAdSdk.getAdManager() != null;
    }

    /** 请求一批横幅模板广告，加载结果交给 NativeExpressLoadListener。 */
    public final void loadBanner(Activity host, LinearLayout container, String codeId, float aspectRatio) {
        // host must be non-null, because isFinishing is called before the container check.
        if (!host.isFinishing() && container != null) {
            if (!this.isSdkReady()) {
                Log.d("RewardedAdGateway", "横幅广告取消：SDK 未就绪");
            } else if (!AppHelper.adOtherEnabled) {
                Log.d("RewardedAdGateway", "横幅广告取消：远程开关关闭");
            } else {
                // Clears the container's earlier state and any pending rotation before the new
                // request.
                this.releaseBanner(container);

                WeakReference<Activity> activityRef = new WeakReference<>(host);
                DisplayMetrics metrics = host.getResources().getDisplayMetrics();
                // Width is clamped to at least 1 px and density to at least 1.0. On a 1080 px,
                // density 3.0 screen with aspectRatio 6.4, the slot asks for 360 x 56.25 dp and an
                // image of 1080 x 168 px; aspectRatio must be positive for these sizes to make
                // sense.
                int widthPx = Math.max(metrics.widthPixels, 1);
                float widthDp = (float) widthPx / Math.max(metrics.density, 1.0F);
                float heightDp = widthDp / aspectRatio;
                // setAdCount(3) asks for up to three ads in one load.
                AdSlot slot = (new AdSlot.Builder()).setCodeId(codeId).setSupportDeepLink(false).setImageAcceptedSize(widthPx, Math.max((int) ((float) widthPx / aspectRatio), 1)).setExpressViewAcceptedSize(widthDp, heightDp).setAdCount(3).setOrientation(2).build();

                try {
                    TTAdManager manager = TTAdSdk.getAdManager();
                    // A null manager ends the request silently, with no log.
                    if (manager == null) {
                        return;
                    }

                    TTAdNative adNative = manager.createAdNative(host);
                    // Results arrive asynchronously in the listener; the activity is held weakly
                    // so a pending request does not keep it alive.
                    adNative.loadBannerExpressAd(slot, new NativeExpressLoadListener(this, activityRef, container, codeId, aspectRatio));
                } catch (Throwable t) {
                    Log.e("RewardedAdGateway", "横幅广告请求异常", t);
                }
            }
        } else {
            Log.d("RewardedAdGateway", "横幅广告取消：参数不可用");
        }
    }

    /** 取消容器上已有的任务，30 秒后执行 AdRotation。 */
    public final void scheduleTimeout(Activity host, LinearLayout container, String codeId, float aspectRatio) {
        // Cancelling first keeps at most one AdRotation pending per container.
        this.cancelTimeout(container);
        AdRotation rotation = new AdRotation(this, host, container, codeId, aspectRatio);

        synchronized (this.timeoutTasks) {
            // Registered before posting so cancelTimeout can find and remove it.
            this.timeoutTasks.put(container, rotation);
        }

        this.mainHandler.postDelayed(rotation, 30L * 1000L);
    }

    // ================== 横幅：本地轮换 ==================

    /** 把容器切换为已缓存的第 targetIdx 条横幅视图。 */
    public final void switchToCached(LinearLayout container, int targetIdx) {
        List<View> views;
        synchronized (this.loadingLayouts) {
            // The list is read under the lock but used outside it.
            views = (List<View>) this.viewsByLayout.get(container);
        }

        // Nothing happens when the container has no cached views, the index is past the end, or
        // the slot is empty.
        if (views != null && targetIdx < views.size() && views.get(targetIdx) != null) {
            View nextView = views.get(targetIdx);
            // A View can have only one parent, so it is detached here; addView would otherwise
            // throw IllegalStateException.
            if (nextView.getParent() instanceof ViewGroup) {
                ((ViewGroup) nextView.getParent()).removeView(nextView);
            }

            synchronized (this.loadingLayouts) {
                this.indexByLayout.put(container, targetIdx);
            }
            container.setVisibility(View.VISIBLE);
            // Clearing first leaves the container holding exactly one banner view.
            container.removeAllViews();
            container.addView(nextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Log.d("RewardedAdGateway", "横幅本地轮换 -> index=" + targetIdx);
        }
    }

    /** SDK 就绪则立即执行；否则在还有重试次数时 500ms 后交给重试任务。 */
    public final void runWhenReady(Runnable action, int retriesLeft) {
        // When ready, action runs synchronously on the caller's thread. Otherwise a ReadyRetryTask
        // carrying the same retriesLeft is posted to the main handler 500 ms later.
        if (this.isSdkReady()) {
            action.run();
        } else if (retriesLeft <= 0) {
            // With no retries left, action is dropped and only this log line records it.
            Log.d("RewardedAdGateway", "SDK 未在就绪窗口内完成，本次广告按无处理");
        } else {
            ReadyRetryTask retry = new ReadyRetryTask(this, action, retriesLeft);
            this.mainHandler.postDelayed(retry, 500L);
        }
    }

}
