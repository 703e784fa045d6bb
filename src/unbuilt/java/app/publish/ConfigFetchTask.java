/*
 * Runs a two-phase fetch of the remote switches, chosen by mode. Mode 0 runs on a worker thread
 * and makes a blocking GET with PublishConfig's shared client. On a successful response it copies
 * the values into PublishConfig's static fields, SharedPreferences, EntitlementGate and
 * IntCompareUtils. Then, whether or not that worked, it posts a new instance with mode 1 to
 * PublishConfig's main-thread handler, and any mode other than 0 simply invokes the callback.
 * PublishConfig.fetchConfig is what starts mode 0.
 */
package app.publish;

import android.content.Context;
import android.content.SharedPreferences;

import app.export.EntitlementGate;
import app.service.IntCompareUtils;

import com.brarorio.nortemex.data.AppContextHolder;

import kotlin.jvm.functions.Function0;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 开关查询任务：mode 0 在后台拉取远程配置，完成后（无论成败）把 mode 1 投递到主线程执行 callback。
 * <p>
 * callback 为空时仅更新全局变量，不触发回调。
 * </p>
 */
public final class ConfigFetchTask implements Runnable
{
    public final int mode;
    public final Function0<?> callback;

    public ConfigFetchTask(Function0<?> provider, int variant) {
        this.mode = variant;
        this.callback = provider;
    }

    @Override
    public final void run() {
        // Mode 0 does the network work; every other value means the main-thread callback phase.
        switch (mode) {
            case 0: {
                Function0<?> cb = this.callback;
                // try-with-resources closes the Response and its body on every path, including
                // when JSON parsing throws.
                try (Response response = PublishConfig.httpClient.newCall(
                        new Request.Builder().url("https://config.example/mpc/api/config").get().build()
                ).execute()) {
                    // A non-2xx response skips every update, so the in-memory switches keep their
                    // cached or default values.
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String text = (body != null) ? body.string() : null;
                        // A missing body parses as an empty object, so both switches fall back to
                        // the false defaults below.
                        String json = (text != null) ? text : "{}";
                        JSONObject obj = new JSONObject(json);
                        PublishConfig.uploadEnabled = obj.optBoolean("upload_enabled", false);
                        PublishConfig.communityEnabled = obj.optBoolean("community_enabled", false);

                        // 持久化开关，供离线启动使用。
                        Context ctx = AppContextHolder.appContext;
                        SharedPreferences sp = ctx.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE);
                        sp.edit()
                                .putBoolean("upload_enabled", PublishConfig.uploadEnabled)
                                .putBoolean("community_enabled", PublishConfig.communityEnabled)
                                .putBoolean("has_cache", true)
                                .apply();

                        // 下发的权益政策：应用到内存并持久化（供离线兜底）。
                        JSONObject entitlement = obj.optJSONObject("entitlement");
                        // Without an entitlement object, the previously applied and stored policy
                        // is left as it was.
                        if (entitlement != null) {
                            EntitlementGate.applyRemoteConfig(entitlement);
                            sp.edit().putString("entitlement_policy", entitlement.toString()).apply();
                        }

                        // 广告开关
                        JSONObject ads = obj.optJSONObject("ads");
                        IntCompareUtils.applyAdsConfig(ads);
                    }
                } catch (Throwable t) {
                    // Network and JSON failures are only printed; any field already assigned
                    // before the failure keeps its new value.
                    t.printStackTrace();
                }
                // 无论成功失败都回调，由调用方决定后续路由。
                if (cb != null) {
                    // Re-wrapping the callback as mode 1 makes it run on the main thread rather
                    // than on this worker.
                    PublishConfig.mainHandler.post(new ConfigFetchTask(cb, 1));
                }
                return;
            }
            default:
                this.callback.invoke();
                return;
        }
    }



}
