/*
 * Decides whether a premium feature is unlocked, using entitlement data cached in
 * app_entitlement_Preferences, and copies server-sent limits into AppGlobals. hasEntitlement
 * checks the cached tier, expiry, last server timestamp and flag list in turn. It measures time
 * with serverTimeSeconds, which moves the last server timestamp forward by the monotonic clock
 * rather than reading the device wall clock.
 */
package app.reward

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brarorio.nortemex.data.AppGlobals
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object Entitlement {

    val listeners = CopyOnWriteArrayList<EntitlementListener>()

    val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun hasHdExport(ctx: Context): Boolean = hasEntitlement(ctx, "hd_export")

    @JvmStatic
    fun hasUnlimitedExport(ctx: Context): Boolean = hasEntitlement(ctx, "unlimited_export")

    @JvmStatic
    fun applyLimits(ent: JSONObject) {
        // Each key falls back to the current global value, so a policy that lacks a key leaves
        // that limit unchanged. daily_cap lands in thumbnailSize, which RewardGrantTask uses as
        // the ceiling on the stored reward count.
        AppGlobals.freeAdRewards = ent.optInt("free_export_per_day", AppGlobals.freeAdRewards)
        AppGlobals.maxCachedDrafts = ent.optInt("reward_per_video", AppGlobals.maxCachedDrafts)
        AppGlobals.thumbnailSize = ent.optInt("daily_cap", AppGlobals.thumbnailSize)
    }

    @JvmStatic
    fun hasEntitlement(ctx: Context, flag: String): Boolean {
        val prefs = ctx.getSharedPreferences("app_entitlement_Preferences", Context.MODE_PRIVATE)
        if (prefs.getString("tier", "free") != "premium") return false
        val expiresAt = prefs.getLong("expires_at", 0L)
        if (expiresAt <= 0) return false

        val serverNow = serverTimeSeconds(prefs)
        if (serverNow >= expiresAt) return false

        // The entitlement must have been confirmed by the server within the last 7 days.
        val verifiedAt = prefs.getLong("server_ts", 0L)
        if (verifiedAt <= 0) return false
        if (serverNow - verifiedAt > 7 * 24 * 3600) return false

        val flags = prefs.getString("flags", "[]") ?: "[]"
        // Malformed flags JSON is swallowed and treated as no flag granted.
        try {
            val arr = JSONArray(flags)
            for (i in 0 until arr.length()) {
                if (arr.optString(i) == flag) return true
            }
        } catch (_: Throwable) {}
        return false
    }

    fun serverTimeSeconds(prefs: SharedPreferences): Long {
        val verifiedAt = prefs.getLong("server_ts", 0L)
        val ticksAt = prefs.getLong("elapsed_ms", 0L)
        if (verifiedAt <= 0) return System.currentTimeMillis() / 1000
        // elapsedRealtime restarts at boot, so a delta that goes negative after a reboot is
        // clamped to zero. For example, server_ts 1000, elapsed_ms 50000 and a current 110000 ms
        // give 1000 + 60 = 1060.
        val delta = (SystemClock.elapsedRealtime() - ticksAt) / 1000
        return verifiedAt + if (delta >= 0) delta else 0
    }
}
