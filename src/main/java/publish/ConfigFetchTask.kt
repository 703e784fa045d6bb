/*
 * Fetches the remote config and then hands a callback to the main thread, using one Runnable type
 * for both steps. flag 0 does the blocking HTTP work and reposts a copy with flag 1 to
 * SwitchConfig.mainHandler, and that copy just invokes cb. Results go both to SwitchConfig's
 * volatile switches and to ugc_switch_pref, so SwitchConfig can restore them at startup.
 */
package publish

import android.content.Context
import app.reward.Entitlement
import app.util.AppHelper
import com.brarorio.nortemex.data.AppGlobals
import okhttp3.Request
import org.json.JSONObject

class ConfigFetchTask(
    val flag: Int,
    val cb: (() -> Unit)?
) : Runnable {
    override fun run() {
        if (flag == 0) {
            try {
                val req = Request.Builder()
                    .url(com.brarorio.nortemex.BuildConfig.MP_COMMUNITY_BASE + "/api/config")
                    .get()
                    .build()
                // A non-2xx response changes nothing. Bad JSON and network errors are caught
                // below, leaving the earlier values in place.
                SwitchConfig.httpClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string() ?: "{}"
                        val json = JSONObject(body)
                        SwitchConfig.uploadEnabled = json.optBoolean("upload_enabled", false)
                        SwitchConfig.communityEnabled = json.optBoolean("community_enabled", false)
                        val prefs = AppGlobals.getAppContext().getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE)
                        // has_cache tells SwitchConfig's init that the stored switches came from a
                        // server reply and not from defaults.
                        prefs
                            .edit()
                            .putBoolean("upload_enabled", SwitchConfig.uploadEnabled)
                            .putBoolean("community_enabled", SwitchConfig.communityEnabled)
                            .putBoolean("has_cache", true)
                            .apply()

                        json.optJSONObject("entitlement")?.let { ent ->
                            Entitlement.applyLimits(ent)
                            prefs.edit().putString("entitlement_policy", ent.toString()).apply()
                        }
                        AppHelper.applyAdSwitches(json.optJSONObject("ads"))
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // This is posted even after a failure, so a non-null cb runs once on the main thread.
            cb?.let { SwitchConfig.mainHandler.post(ConfigFetchTask(1, it)) }
        } else {
            cb?.invoke()
        }
    }
}
