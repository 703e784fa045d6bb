/*
 * Holds the upload and community switches. On first access it restores them, the cached
 * entitlement limits and the ad switches from ugc_switch_pref, then starts a background refresh.
 * Each fetchConfig call starts a new thread running ConfigFetchTask, which overwrites the same
 * fields and preferences.
 */
package publish

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.reward.Entitlement
import app.util.AppHelper
import com.brarorio.nortemex.data.AppGlobals
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object SwitchConfig {

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile var uploadEnabled: Boolean = false
    @Volatile var communityEnabled: Boolean = false

    init {
        val prefs = AppGlobals.getAppContext()?.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE)
        // Without has_cache, which ConfigFetchTask writes after a successful fetch, both switches
        // stay off.
        if (prefs != null && prefs.getBoolean("has_cache", false)) {
            uploadEnabled = prefs.getBoolean("upload_enabled", false)
            communityEnabled = prefs.getBoolean("community_enabled", false)
        } else {
            uploadEnabled = false
            communityEnabled = false
        }
        try {
            // A corrupt stored policy is caught so that object initialization still completes.
            prefs?.getString("entitlement_policy", null)?.let { Entitlement.applyLimits(JSONObject(it)) }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        val ctx = AppGlobals.getAppContext()
        // With no context, the ad switches are not assigned here and keep whatever values
        // AppHelper already holds.
        if (ctx == null) {
            Log.w("AdSwitch", "AppContext 尚未就绪，广告开关维持默认全关")
        } else {
            val adPrefs = ctx.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE)
            if (adPrefs.getBoolean("ads_has_cache", false)) {
                AppHelper.adSplashEnabled = adPrefs.getBoolean("ads_splash_enabled", false)
                AppHelper.adRewardedEnabled = adPrefs.getBoolean("ads_rewarded_enabled", false)
                AppHelper.adOtherEnabled = adPrefs.getBoolean("ads_other_enabled", false)
            } else {
                AppHelper.adSplashEnabled = false
                AppHelper.adRewardedEnabled = false
                AppHelper.adOtherEnabled = false
            }
        }
        // The fetch thread reads httpClient, which is initialized above. If that thread touches
        // SwitchConfig before this init ends, the JVM makes it wait until initialization finishes.
        fetchConfig(null)
    }

    fun fetchConfig(cb: (() -> Unit)?) {
        Thread(ConfigFetchTask(0, cb)).start()
    }
}
