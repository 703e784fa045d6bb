/*
 * Builds a vertical layout with a white content area and an initially hidden ad strip below it. On
 * every resume it refetches a remote switch, then either shows a feed page in a WebView or tears
 * that WebView down. Each time the page is loaded or reloaded, a background thread asks the server
 * about pending uploads and updates the pending store. Only if something changed does it ask the
 * page to re-render its pending list. The page calls back through an object registered as "MP",
 * and network calls from the fragment and that bridge share one client held in the companion
 * object.
 */
package com.brarorio.nortemex.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brarorio.nortemex.R

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import app.ad.RewardedAdGateway
import app.util.AppHelper
import app.nortemex.handler.BackgroundTask
import publish.PendingThumbStore
import publish.SwitchConfig
import publish.WebErrorClient

class DiscoverFragment : Fragment() {

    /**
     * Null before the first load and whenever the switch is off; applySwitchAndLoad uses that null
     * check to choose between creating the page and reloading it.
     */
    private var webView: WebView? = null
    private var container: FrameLayout? = null
    private var placeholder: TextView? = null
    private var bannerHost: LinearLayout? = null // 广告条容器（贴在内容区底部）

    /**
     * Callbacks that MpBridge forwards openDetail and closeDetail to; createFeedWebView builds its
     * bridge without a host, so in that path both calls do nothing.
     */
    interface DetailHost {
        fun onDetailOpen()
        fun onDetailClose()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 内容区（占满剩余空间）
        container = FrameLayout(requireContext()).apply {
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        // A height of 0 with weight 1 gives the content area all vertical space the banner strip
        // below does not take.
        val contentLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        )
        root.addView(container, contentLp)

        // 占位提示文字（加载完成前显示，完成后隐藏）
        placeholder = TextView(requireContext()).apply {
            text = getString(R.string.community_loading)
            setTextColor(0xFF9AA0A6.toInt())
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }
        container!!.addView(placeholder)

        // 广告条容器：默认隐藏
        bannerHost = LinearLayout(requireContext()).apply {
            visibility = View.GONE
        }
        root.addView(
            bannerHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        // With no attached activity no banner task is created; with the switch off, runWhenReady
        // is never called and bannerHost stays GONE.
        activity?.let {
            val gateway = RewardedAdGateway.instance
            val task = BackgroundTask(gateway, it, bannerHost!!, 2)
            // 远程开关关闭时不加载页面 banner
            if (!AppHelper.bannerEnabled) {
                Log.d("RewardedAdGateway", "页面 banner 跳过：远程开关关闭")
                return root
            }
            gateway.runWhenReady(task, 12)
        }
        return root
    }

    /**
     * Releases the banner through the gateway before dropping the reference, and nulls webView so
     * the next applySwitchAndLoad after the view is recreated builds a fresh page.
     */
    override fun onDestroyView() {
        bannerHost?.let { RewardedAdGateway.instance.releaseBanner(it) }
        bannerHost = null
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // 每次进入页面都重新拉取开关，据此决定是否加载
        SwitchConfig.fetchConfig { applySwitchAndLoad() }
    }

    // 根据开关决定加载或取消
    private fun applySwitchAndLoad() {
        // The config callback can arrive after the fragment is detached; in that case nothing is
        // touched.
        val ctx = context ?: return
        if (SwitchConfig.communityEnabled) {
            if (webView == null) {
                placeholder?.text = getString(R.string.community_loading)
                placeholder?.visibility = View.VISIBLE
                // An empty language falls back to "en"; for a Spanish default locale the URL ends
                // in feed.html?mode=full&lang=es.
                val lang = try {
                    val raw = Locale.getDefault().language
                    if (raw.isNullOrEmpty()) "en" else raw
                } catch (t: Throwable) { "en" }
                val url = com.brarorio.nortemex.BuildConfig.MP_COMMUNITY_BASE + "/h5/feed.html?mode=full&lang=$lang"
                webView = createFeedWebView(ctx, url)
                container?.addView(webView)
            } else {
                // The page was already shown once, so the placeholder is hidden straight away
                // instead of waiting for the reload to finish.
                placeholder?.visibility = View.GONE
                webView?.reload()
            }
            // Runs on both the first load and every reload, so upload states are rechecked on each
            // resume while the switch is on.
            pollUploadStatus()
        } else {
            // 关闭社区：销毁 WebView
            webView?.let { container?.removeView(it) }
            webView?.destroy()
            webView = null
            placeholder?.text = ""  // 空字符串，不出提示
            // Kept visible but empty so the white content area stays blank with no WebView.
            placeholder?.visibility = View.VISIBLE
        }
    }

    // 轮询 center upload_status，按状态处理 + 推入 JS 刷新 pending 列表
    private fun pollUploadStatus() {
        // Skips the network call entirely when the store holds no unexpired pending entries.
        if (PendingThumbStore.pruneExpired().isEmpty()) return
        // execute blocks, so the request runs on its own thread; all failures, including malformed
        // JSON, are only printed.
        Thread {
            try {
                val url = com.brarorio.nortemex.BuildConfig.MP_COMMUNITY_BASE + "/api/upload_status?d=" + AppHelper.getDeviceId()
                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val body = resp.body?.string() ?: "{}"
                    val items = JSONObject(body).optJSONArray("items") ?: return@Thread
                    val store = PendingThumbStore
                    var changed = false
                    for (i in 0 until items.length()) {
                        val it = items.getJSONObject(i)
                        val status = it.optString("status")
                        // Only these three statuses update the store; any other status value is
                        // ignored.
                        if (status == "public" || status == "rejected" || status == "approved") {
                            // Change is detected by counting unexpired entries before and after
                            // the update: 3 before and 2 after marks a change, while "rejected"
                            // always counts, even if the count stays the same.
                            val before = store.pruneExpired().size
                            store.updatePendingStatus(it.optString("content_hash"), status)
                            val after = store.pruneExpired().size
                            if (after != before || status == "rejected") changed = true
                        }
                    }
                    // 有变化才刷新 JS
                    if (changed) {
                        // evaluateJavascript has to run on the UI thread; if the fragment has lost
                        // its activity, the refresh is skipped.
                        activity?.runOnUiThread { webView?.evaluateJavascript("renderPending()", null) }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    internal fun createFeedWebView(ctx: Context, url: String): WebView {
        return WebView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(0xFFFFFFFF.toInt())
            addJavascriptInterface(MpBridge(this, ctx), "MP")
            webViewClient = WebErrorClient(placeholder, url, false)
            loadUrl(url)
        }
    }

    /**
     * Its JavascriptInterface methods are called off the UI thread, so the ones that touch the
     * WebView, the host or activities hop over with wv.post.
     */
    class MpBridge(private val wv: WebView, private val ctx: Context,
                   private val host: DetailHost? = null) {

        companion object {
            /** DispatchTask kind 3: opens [target] from the bridge's context (may not be an Activity). */
            @JvmStatic
            fun launchTarget(bridge: MpBridge, target: Class<*>) {
                // Exceptions from startActivity are printed and swallowed.
                try { bridge.ctx.startActivity(Intent(bridge.ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (t: Throwable) { t.printStackTrace() }
            }
        }

        @JavascriptInterface
        fun openDetail() {
            // The host callback runs on the WebView's thread, not on the JavaScript bridge thread.
            wv.post {
                host?.onDetailOpen()
            }
        }

        @JavascriptInterface
        fun closeDetail() {
            wv.post {
                host?.onDetailClose()
            }
        }

        // JS 调：基于所有 pending 返回生成的缩略图
        @JavascriptInterface
        fun getPendingJson(): String {
            // Entries whose thumbnail file no longer exists are left out. Each thumbnail is Base64
            // with NO_WRAP, giving one line per JSON string, and any error returns "[]", so the
            // page always receives an array.
            return try {
                val arr = JSONArray()
                for (p in PendingThumbStore.pruneExpired()) {
                    val f = File(p.optString("thumb"))
                    if (!f.exists()) continue
                    val b64 = Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                    val item = JSONObject()
                    item.put("id", p.optString("id"))
                    item.put("style_tag", p.optString("style_tag"))
                    item.put("status", p.optString("status"))
                    item.put("thumb", b64)
                    arr.put(item)
                }
                arr.toString()
            } catch (t: Throwable) { "[]" }
        }

        @JavascriptInterface
        fun removePending(id: String) {
            val store = PendingThumbStore
            // Locking the store object makes the load, filter and save one step against other code
            // that locks it; every entry with a matching id is dropped and its thumbnail file
            // deleted.
            synchronized(store) {
                val arr = store.loadPending()
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.optString("id") == id) {
                        File(o.optString("thumb")).delete()
                    } else out.put(o)
                }
                store.savePending(out)
            }
        }

        @JavascriptInterface
        fun tryCreate(kind: String) {
            // Any kind other than "video", including an empty string, opens StyleWorkshopActivity.
            val target = if (kind == "video") MotionStudioActivity::class.java
                         else StyleWorkshopActivity::class.java
            wv.post {
                try { ctx.startActivity(Intent(ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (t: Throwable) { t.printStackTrace() }
            }
        }

        @JavascriptInterface
        fun like(id: String) {
            // Posts the id and device id as JSON; missing "liked" or "likes" fields in the reply
            // default to false and 0.
            Thread {
                try {
                    val body = JSONObject()
                        .put("id", id)
                        .put("device_hash", AppHelper.getDeviceId())
                        .toString()
                    val req = Request.Builder()
                        .url(com.brarorio.nortemex.BuildConfig.MP_COMMUNITY_BASE + "/api/like")
                        .post(body.toRequestBody("application/json".toMediaTypeOrNull()))
                        .build()
                    client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@Thread
                        val rb = resp.body?.string() ?: "{}"
                        val j = JSONObject(rb)
                        val liked = j.optBoolean("liked")
                        val likes = j.optInt("likes")
                        wv.post {
                            // JSONObject.quote turns the id into a JavaScript string literal and
                            // Locale.ROOT keeps %d as ASCII digits. For id abc, liked true and 5
                            // likes this runs applyLike("abc", true, 5).
                            wv.evaluateJavascript(
                                String.format(Locale.ROOT, "applyLike(%s, %s, %d)", JSONObject.quote(id), liked, likes), null
                            )
                        }
                    }
                } catch (t: Throwable) { t.printStackTrace() }
            }.start()
        }

        @JavascriptInterface
        fun getDeviceHash(): String = AppHelper.getDeviceId()

        @JavascriptInterface
        fun refresh() { wv.post { wv.reload() } }
    }

    companion object {
        /**
         * One client for the poll and every bridge request, with 8-second connect and read
         * timeouts.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
