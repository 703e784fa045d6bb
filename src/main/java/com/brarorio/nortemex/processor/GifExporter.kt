/*
 * Builds a JSON request for an animated sticker from a subject image and text/action entries,
 * posts it to the GIF service, and wraps the raw response bytes or a user-facing error message in
 * ProcessResult. exportGif validates the input and assembles the payload. postRequest then makes
 * the blocking call on the long-timeout client and turns every HTTP or network failure into a
 * failed result instead of throwing.
 */
package com.brarorio.nortemex.processor

import android.util.Base64
import app.core.DebugLogger
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import app.util.AppHelper
import okhttp3.MediaType.Companion.toMediaType
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object GifExporter {

    /** The /gif/act endpoint; GifFactoryActivity's video and card requests go to it too. */
    val ACT_URL = com.brarorio.nortemex.BuildConfig.MP_GIF_BASE + "/act"

    val client by lazy(LongTimeoutClientProvider)
    val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun exportGif(subjectBytes: ByteArray, entries: ArrayList<Pair<String, String?>>, title: String): ProcessResult {
        // The 8 MiB limit applies to the raw bytes; Base64 encoding later grows the sent text by
        // about a third.
        if (subjectBytes.size > 8 * 1024 * 1024) return ProcessResult(false, null, "主体图过大")
        if (entries.size < 2) return ProcessResult(false, null, "至少选择 2 个表情")
        val array = JSONArray()
        // Each entry becomes an object with text and, only when the action is non-null, an action
        // key, so a null action is omitted rather than sent as null.
        for ((t, a) in entries) {
            val item = JSONObject()
            item.put("text", t)
            if (a != null) item.put("action", a)
            array.put(item)
        }
        val payload = JSONObject().apply {
            // If reading the device id throws, the literal unknown_device is sent instead.
            put("device", runCatching { AppHelper.getDeviceId() }.getOrElse { "unknown_device" })
            put("title", title)
            put("subject", Base64.encodeToString(subjectBytes, Base64.NO_WRAP))
            put("entries", array)
        }
        return postRequest(ACT_URL, payload)
    }

    fun postRequest(url: String, payload: JSONObject): ProcessResult {
        var call: Call? = null
        return try {
            val req = Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonMedia, payload.toString()))
                .build()
            call = client.newCall(req)
            val resp = call.execute()
            resp.use { r ->
                if (!r.isSuccessful) {
                    // The message comes from the body's error field; an empty or unparseable body
                    // falls back to HTTP plus the status code, for example HTTP 429.
                    val errMsg = runCatching { JSONObject(r.body?.string() ?: "{}").optString("error", "HTTP ${r.code}") }.getOrDefault("HTTP ${r.code}")
                    r.header("Retry-After")?.let { it.toIntOrNull() }
                    DebugLogger.writeLog("GifFactory", "export fail code=${r.code} err=$errMsg")
                    return ProcessResult(false, null, errMsg)
                }
                // A successful status with no body still counts as a failure; otherwise the bytes
                // are returned unparsed.
                val bytes = r.body?.bytes()
                if (bytes == null) return ProcessResult(false, null, "服务端返回空内容")
                DebugLogger.writeLog("GifFactory", "export ok ${bytes.size}B from $url")
                ProcessResult(true, bytes, null)
            }
        } catch (t: Throwable) {
            runCatching { call?.cancel() }
            DebugLogger.writeLog("GifFactory", "export exception: ${t.javaClass.simpleName}")
            // Timeouts and DNS failures get specific messages; any other throwable reports only
            // its class name.
            val msg = when (t) {
                is SocketTimeoutException -> "生成超时，请稍后重试或减少张数"
                is UnknownHostException -> "网络不可用，请检查连接"
                else -> "网络异常：${t.javaClass.simpleName}"
            }
            ProcessResult(false, null, msg)
        }
    }
}
