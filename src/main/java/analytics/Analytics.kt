package analytics

import android.content.Context
import android.os.Build
import android.util.Log
import app.core.DispatchTask
import app.handler.AnalyticsUploader
import app.util.AppHelper
import com.brarorio.nortemex.BuildConfig
import com.brarorio.nortemex.data.AppGlobals
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * Usage statistics (written from its callers). Events are queued in prefs analytics_queue/"q" by
 * DispatchTask kind 13 (only after the privacy agreement), uploaded in one batch to the stats
 * collector by AnalyticsUploader, and trimmed after a successful upload by DispatchTask kind 14.
 * report() starts an upload of the queued events.
 */
object Analytics {
    private val STATS_URL: String get() = BuildConfig.MP_STATS_BASE

    /** All queue reads/writes and uploads run here, one at a time. */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Guards the prefs queue (enqueue, batch read, shrink). */
    @JvmField
    val queueLock = ReentrantLock()

    @JvmField
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Same client as [httpClient] (the Java uploader reads it under this name). */
    @JvmField
    val client: OkHttpClient = httpClient

    @JvmField
    val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /** True while a batch upload is in flight; the uploader clears it. */
    @JvmField
    val uploading = AtomicBoolean(false)

    /** app_open has been sent in this process. */
    @JvmField
    @Volatile
    var appOpenReported = false

    /** The same app_open flag as [appOpenReported]. */
    var started: Boolean
        get() = appOpenReported
        set(value) {
            appOpenReported = value
        }

    /** The page last set by trackPage / setCurrentPage; attached to feature events. */
    @Volatile
    private var page: String? = null

    private fun agreed(ctx: Context): Boolean =
        ctx.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).getBoolean("app_agreement", false)

    /** Queues one event (only the allowed keys are kept); nothing is stored before the privacy agreement. */
    @JvmStatic
    fun send(event: JSONObject) {
        val ctx: Context = AppGlobals.app ?: return
        val clean = JSONObject()
        for (key in AnalyticsFilter.ALLOWED_KEYS) {
            val k = key as String
            if (event.has(k)) clean.put(k, event.get(k))
        }
        if (!clean.has("ts")) clean.put("ts", System.currentTimeMillis() / 1000L)
        executor.execute(DispatchTask(13, ctx, clean))
    }

    @JvmStatic
    fun track(event: JSONObject) = send(event)

    private fun feature(ms: Int, feature: String?, status: String?) {
        try {
            val event = JSONObject()
            event.put("type", "feature")
            event.put("ts", System.currentTimeMillis() / 1000L)
            if (feature != null) event.put("feature", feature)
            if (status != null) event.put("status", status)
            if (ms >= 0) event.put("ms", ms)
            page?.let { event.put("page", it) }
            send(event)
        } catch (t: Throwable) {
            Log.w("Analytics", "事件构建失败：$t")
        }
    }

    /** Feature event: duration in ms (-1 = none), feature name, status ok/fail/degraded. */
    @JvmStatic
    fun track(ms: Int, feature: String?, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun track(feature: String?, ms: Int, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun trackEvent(ms: Int, feature: String?, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun record(ms: Int, feature: String?, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun logEvent(ms: Int, feature: String?, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun logEvent(feature: String?, ms: Int, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun logEvent(feature: String?) = feature(-1, feature, null)

    @JvmStatic
    fun logDuration(feature: String?, ms: Int, status: String?) = feature(ms, feature, status)

    @JvmStatic
    fun report(feature: String?, ms: Int, status: String?) = feature(ms, feature, status)

    /** Page view; the page is also attached to later feature events. */
    @JvmStatic
    fun trackPage(page: String?) {
        setCurrentPage(page)
        try {
            send(JSONObject().put("type", "page").put("page", page).put("ts", System.currentTimeMillis() / 1000L))
        } catch (t: Throwable) {
            Log.w("Analytics", "事件构建失败：$t")
        }
    }

    @JvmStatic
    fun trackTab(tab: String?) {
        try {
            send(JSONObject().put("type", "tab").put("page", tab).put("ts", System.currentTimeMillis() / 1000L))
        } catch (t: Throwable) {
            Log.w("Analytics", "事件构建失败：$t")
        }
    }

    @JvmStatic
    fun setCurrentPage(name: String?) {
        page = name
    }

    /** Starts an upload of the queued events. */
    @JvmStatic
    fun report() = flush()

    /**
     * Uploads the queued events as one batch (after the privacy agreement, one upload at a time).
     * The uploader trims the uploaded count from the queue on success (DispatchTask kind 14).
     */
    @JvmStatic
    fun flush() {
        val ctx: Context = AppGlobals.app ?: return
        if (!agreed(ctx)) return
        if (!uploading.compareAndSet(false, true)) return
        executor.execute {
            var started = false
            try {
                val events = JSONArray()
                queueLock.lock()
                try {
                    val arr = JSONArray(ctx.getSharedPreferences("analytics_queue", Context.MODE_PRIVATE).getString("q", "[]") ?: "[]")
                    for (i in 0 until arr.length()) {
                        events.put(JSONObject(arr.getString(i)))
                    }
                } finally {
                    queueLock.unlock()
                }
                if (events.length() > 0) {
                    val body = JSONObject()
                        .put("distinct_id", AppHelper.getDeviceId())
                        .put("variant", BuildConfig.MP_VARIANT_NAME)
                        .put("app_ver", BuildConfig.VERSION_NAME)
                        .put("os", "android " + Build.VERSION.SDK_INT)
                        .put("dict_version", 1)
                        .put("events", events)
                    started = true
                    AnalyticsUploader(events.length(), STATS_URL, body.toString(), ctx).run()
                }
            } catch (t: Throwable) {
                Log.w("Analytics", "统计上报准备失败：$t")
            } finally {
                if (!started) uploading.set(false)
            }
        }
    }

    /** Drops the [count] oldest queued events (the ones just uploaded). Caller holds [queueLock]. */
    @JvmStatic
    fun shrinkQueue(ctx: Context, count: Int) {
        val prefs = ctx.getSharedPreferences("analytics_queue", Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString("q", "[]") ?: "[]")
        val out = JSONArray()
        for (i in count until arr.length()) {
            out.put(arr.getString(i))
        }
        prefs.edit().putString("q", out.toString()).apply()
    }
}
