/*
 * Holds the shared state for the in-app update flow: a main-thread Handler, an OkHttp client, the
 * notification id and channel, and a once-per-process prompt flag. maybeShowDynamicWithThrottle
 * makes a blocking HTTP check throttled by a timestamp in shared preferences, and posts an
 * UpdatePrompt to mainHandler when a newer APK is offered. showNotification posts or replaces the
 * single notification under NOTIF_ID and later cancels finished ones through the same handler.
 */
package update

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.brarorio.nortemex.R
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import android.util.Log
import com.brarorio.nortemex.BuildConfig
import com.brarorio.nortemex.home.HomeActivity
import okhttp3.Request
import org.json.JSONObject

internal object UpdateNotifier {
    const val NOTIF_ID = 23041
    const val CHANNEL_ID = "nortemex_update"
    private const val AUTO_DISMISS_MS = 5000L

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Zero read and call timeouts mean no limit in OkHttp, so only connecting is bounded, at 15
     * seconds.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Set once a prompt has been posted so later checks in this process post no other; nothing
     * here resets it.
     */
    @Volatile var shown = false

    /** The version check has been started in this process (HomeActivity starts it once). */
    @Volatile var checkStarted = false

    /**
     * Twelve hours, which is 43,200,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 12L * 60 * 60 * 1000
    private const val UPDATE_PATH = "/api/update"

    /**
     * Off the main thread: asks the update endpoint for the latest version at most every
     * [CHECK_INTERVAL_MS] and, when it is newer than this build and has an APK, posts the
     * UpdatePrompt dialog. Answer: {"version_code", "version_name", "notes", "apk_url"[, "required"]}.
     */
    fun maybeShowDynamicWithThrottle(activity: HomeActivity) {
        if (!BuildConfig.MP_HAS_AUTO_UPDATE) return
        val prefs = activity.getSharedPreferences("app_update_Preferences", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_check_ms", 0L)
        // With the last check one hour ago the difference is 3,600,000, inside 0 until 43,200,000,
        // so it returns; a negative difference, as after the clock is set back, falls outside and
        // a new check runs.
        if (now - last in 0 until CHECK_INTERVAL_MS) return
        try {
            // Derived from the shared client but with reading capped at 15 seconds for this small
            // request.
            val client = httpClient.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
            val request = Request.Builder().url(BuildConfig.MP_COMMUNITY_BASE + UPDATE_PATH).build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return
                // A missing body returns without saving the time; a body that is not JSON throws
                // into the catch below.
                val json = JSONObject(resp.body?.string() ?: return)
                // The time is saved only after a parsable reply, so failed requests are retried on
                // the next call instead of waiting 12 hours.
                prefs.edit().putLong("last_check_ms", now).apply()
                val versionCode = json.optInt("version_code", 0)
                val url = json.optString("apk_url", "")
                // A version_code of 42 against build 41 with a non-empty apk_url passes; a missing
                // version_code reads as 0 and never passes.
                if (versionCode <= BuildConfig.VERSION_CODE || url.isEmpty() || shown) return
                shown = true
                mainHandler.post(
                    UpdatePrompt(
                        activity,
                        json.optString("version_name", ""),
                        url,
                        json.optString("notes", ""),
                        json.optBoolean("required", false)
                    )
                )
            }
        } catch (t: Throwable) {
            Log.w("UpdateNotifier", "update check failed: $t")
        }
    }

    /**
     * Posts the update status notification; [progress] in 0..100 shows a progress bar.
     * Finished (non-ongoing) notifications are cancelled after [AUTO_DISMISS_MS].
     */
    fun showNotification(ctx: Context, text: String, ongoing: Boolean, progress: Int) {
        val icon = if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done
        try {
            val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(ctx.getString(R.string.update_title))
                .setContentText(text)
                .setOngoing(ongoing)
                .setSilent(true)
            // A value such as -1 leaves the progress bar out.
            if (progress in 0..100) {
                builder.setProgress(100, progress, false)
            }
            val notification: Notification = builder
                .setAutoCancel(!ongoing)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, notification)
            // Finished notifications are removed after 5 seconds; any notification posted under
            // the same id within that window is cancelled too.
            if (!ongoing) {
                mainHandler.postDelayed({ nm.cancel(NOTIF_ID) }, AUTO_DISMISS_MS)
            }
        } catch (t: Throwable) {
            // Failures while building or posting are printed and otherwise ignored.
            t.printStackTrace()
        }
    }
}
