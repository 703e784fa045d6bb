/*
 * Uploads a bitmap as JPEG to the remote /alpha endpoint and stores the returned bytes as a PNG
 * under the cache fx folder, returning its path. lastKey and cachedPath act as a one-entry cache
 * shared by all callers. Each successful fetch deletes earlier alpha_ files before writing, so
 * these calls keep at most one mask file. The call blocks in execute(), so it must run off the
 * main thread.
 */
package com.brarorio.nortemex.processor

import android.graphics.Bitmap
import com.brarorio.nortemex.data.AppGlobals
import app.core.DebugLogger
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 云端 FX alpha 抠图。
 *
 * - 返回 alpha 掩码 PNG 文件的绝对路径；请求失败或任何异常时返回 null。
 * - 缓存：按 bitmap identityHashCode+尺寸 命中则跳过网络。
 */
object FxAlphaProcessor {

    val client by lazy(LightClientProvider)
    var lastKey: String = ""
    var cachedPath: String = ""

    @JvmStatic
    fun fetchAlphaMask(bitmap: Bitmap): String? {
        // The key uses object identity plus size, so the same Bitmap object edited in place still
        // hits the cache, while an equal copy misses.
        val key = "${System.identityHashCode(bitmap)}_${bitmap.width}x${bitmap.height}"
        if (key == lastKey && cachedPath.isNotEmpty() && File(cachedPath).exists()) {
            DebugLogger.writeLog("FxAlpha", "cache hit: reuse $cachedPath")
            return cachedPath
        }
        var call: Call? = null
        return try {
            val buf = ByteArrayOutputStream()
            val maxSide2 = 2560
            val maxSide = maxSide2
            // The longer side is capped at 2560: a 5120x3840 bitmap scales by 0.5 to 2560x1920,
            // and one at or under the cap is sent unscaled.
            val scaled = if (Math.max(bitmap.width, bitmap.height) <= maxSide) bitmap else {
                val ratio = maxSide.toFloat() / Math.max(bitmap.width, bitmap.height)
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
            }
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, buf)
            // Only a scaled copy is recycled; the caller's bitmap is never recycled here.
            if (scaled !== bitmap) scaled.recycle()

            val req = Request.Builder()
                .url(com.brarorio.nortemex.BuildConfig.MP_FX_BASE + "/alpha")
                .post(RequestBody.create("image/jpeg".toMediaTypeOrNull(), buf.toByteArray()))
                .build()

            call = client.newCall(req)
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    DebugLogger.writeLog("FxAlpha", "fx http=${resp.code}, fallback to local mask")
                    return null
                }
                val bytes = resp.body?.bytes() ?: return null
                val fxDir = File(AppGlobals.app.cacheDir, "fx").apply { mkdirs() }
                // Old masks are deleted first, so the former cachedPath no longer exists; the new
                // key and path are recorded together only after the write succeeds.
                fxDir.listFiles()?.forEach { if (it.name.startsWith("alpha_")) it.delete() }
                val outFile = File(fxDir, "alpha_${System.currentTimeMillis()}.png")
                outFile.writeBytes(bytes)
                lastKey = key
                cachedPath = outFile.absolutePath
                DebugLogger.writeLog("FxAlpha", "fx alpha ok: ${bytes.size}B -> ${outFile.name} cached")
                outFile.absolutePath
            }
        } catch (t: Throwable) {
            // Cancelling the call releases the connection; any failure, including a file write
            // error, yields null.
            runCatching { call?.cancel() }
            DebugLogger.writeLog("FxAlpha", "fx alpha fail: ${t.javaClass.simpleName}, fallback to local mask")
            null
        }
    }
}
