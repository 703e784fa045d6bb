/*
 * Runs a random-style batch off the main thread. It picks random style indices and has the native
 * layer render them into a fresh cache folder. It then exports the non-empty outputs in the chosen
 * format. Every callback is posted to RandomStyleExporter.mainHandler. The start notice goes out
 * before the native call, and the batch then ends with either a result runnable or a completion
 * code.
 */
package com.brarorio.nortemex.processor

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.data.MultiActionRunnable
import com.brarorio.nortemex.home.ExecuteRandomApplyCallback
import app.core.DispatchTask
import java.io.File
import app.util.AppHelper

/**
 * 随机样式批处理：JNI 一次性渲染随机风格图，再按导出格式导出；开始、完成与失败都投递到主线程回调。
 */
class BatchEffectTask(
    private val context: Context,
    private val bitmap: Bitmap,
    private val format: ExportFormat,
    private val token: Long,
    private val callback: ExecuteRandomApplyCallback
) : Runnable {

    override fun run() {
        val handler = RandomStyleExporter.mainHandler
        try {
            val styleIndices = RandomStyleExporter.randomStyleIndices()
            val timestamp = System.currentTimeMillis()
            // The same timestamp names the folder and is passed to the native renderer, so each
            // run writes into its own batch_ directory.
            val batchDir = File(context.cacheDir, "batch_$timestamp")
            batchDir.mkdirs()
            val watermark = AppHelper.loadWatermark(context)
            handler.post(DispatchTask(8, callback, styleIndices))
            val outputPaths = NorteMexNative.nativeBatchEffectImage(
                bitmap, styleIndices, timestamp, batchDir.absolutePath, watermark
            )
            // The watermark is recycled right after rendering because nothing later in this method
            // reads it.
            watermark?.recycle()
            // Empty paths from the native call are dropped; if none remain, completion code 0 is
            // posted and export is skipped.
            val styleOutputPaths: List<String> = outputPaths?.filter { it.isNotEmpty() } ?: emptyList()
            if (styleOutputPaths.isEmpty()) {
                handler.post(CompletionRunnable(callback, 0))
                return
            }
            val exportedPath = RandomStyleExporter.exportStyles(format, styleOutputPaths, token, batchDir, callback)
            handler.post(MultiActionRunnable(callback, exportedPath, styleOutputPaths, 6))
        } catch (e: Exception) {
            // Any exception, whether from rendering, watermark loading or export, ends with
            // completion code 1 instead of a result.
            Log.e("RandomStyleAnimator", "applyRandomStyles failed", e)
            handler.post(CompletionRunnable(callback, 1))
        }
    }
}
