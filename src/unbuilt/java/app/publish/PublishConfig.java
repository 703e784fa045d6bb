/*
 * Holds the process-wide upload and community switches, plus the HTTP client and main-thread
 * handler that ConfigFetchTask uses. The static initializer restores the switches, the entitlement
 * policy and the ad flags from ugc_switch_pref. It then starts one background fetch with no
 * callback. fetchConfig can be called again with a callback to refresh the values and be notified
 * on the main thread.
 */
package app.publish;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import app.export.EntitlementGate;
import app.service.IntCompareUtils;

import com.brarorio.nortemex.data.AppContextHolder;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * 远程开关：启动时先读本地缓存，再在后台从服务器拉取最新值。
 * <p>
 * callback 非空时：成功失败均触发 callback，由调用方进行路由分支。
 * callback 为空时：仅更新全局变量，不触发回调。
 * </p>
 */
public abstract class PublishConfig {

    /** 远程开关：是否允许上传（社区） */
    public static volatile boolean uploadEnabled = false;
    /** 远程开关：社区是否可用 */
    public static volatile boolean communityEnabled = false;

    /**
     * Five-second connect and read timeouts limit how long a fetch thread blocks before it fails
     * through to the callback.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS).build();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        // 首次启动时 has_cache==false，此时开关均为关闭；
        // 成功拉取一次后持久化，后续启动直接沿用。

        // 启动时优先使用本地缓存的开关，缓存未命中时保持关闭。
        Context appContext = AppContextHolder.appContext;
        SharedPreferences prefs = appContext.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE);
        // Only a successful fetch writes has_cache, so a fresh install keeps both switches off.
        if (prefs.getBoolean("has_cache", false)) {
            uploadEnabled = prefs.getBoolean("upload_enabled", false);
            communityEnabled = prefs.getBoolean("community_enabled", false);
        } else {
            uploadEnabled = false;
            communityEnabled = false;
        }

        // 恢复上次拉取的权益政策（离线兜底）。
        try {
            String cached = prefs.getString("entitlement_policy", null);
            if (cached != null) {
                // Stored JSON that fails to parse is caught below and only printed.
                EntitlementGate.applyRemoteConfig(new JSONObject(cached));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // 恢复上次广告开关缓存
        if (appContext != null) {
            SharedPreferences adsPrefs = appContext.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE);
            // The ad flags depend on their own ads_has_cache marker, separate from has_cache.
            if (adsPrefs.getBoolean("ads_has_cache", false)) {
                IntCompareUtils.AD_SPLASH_ENABLED =
                        adsPrefs.getBoolean("ads_splash_enabled", false);
                IntCompareUtils.AD_REWARDED_ENABLED =
                        adsPrefs.getBoolean("ads_rewarded_enabled", false);
                IntCompareUtils.AD_OTHER_ENABLED =
                        adsPrefs.getBoolean("ads_other_enabled", false);
            } else {
                IntCompareUtils.AD_SPLASH_ENABLED = false;
                IntCompareUtils.AD_REWARDED_ENABLED = false;
                IntCompareUtils.AD_OTHER_ENABLED = false;
            }
        } else {
            android.util.Log.w("AdSwitch", "AppContext 尚未就绪，广告开关维持默认全关");
        }

        // 启动时在后台拉取一次最新开关。
        fetchConfig(null);
    }

    public static void fetchConfig(@Nullable Function0<?> callback) {
        // Each call starts its own thread, so overlapping calls each fetch, and each posts its own
        // callback.
        new Thread(new ConfigFetchTask(callback, 0)).start();
    }
}
