/*
 * Turns a queue of brush strokes into a HEIC animation by making each stroke's brush config into
 * one or more frame entries and passing them to native code. Long strokes are cut into several
 * entries, so one stroke can become many frames. Shared preferences and screen size set the
 * encoder's quality, frame delay, background type and output size. The native encoder must be
 * created, then prepared with the frame count, before glDrawDataListToHeic is called; if either
 * step fails, the encoder is destroyed and nothing is drawn.
 */
package app.livephoto

import android.content.Context
import android.graphics.BitmapFactory
import app.core.DebugLogger
import app.nortemex.handler.ProgressCallback
import stroke.BrushStroke
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.gif.HeicProgressCallback
import com.brarorio.nortemex.paint.BrushInfoConfig
import com.brarorio.sometools.HeicNative
import java.io.File
import java.util.ArrayDeque

/**
 * HEIC 导出与编码逻辑
 */
object HeicExporter {

    @JvmStatic
    fun encodeHeic(
        outputPath: String,
        revePenStrokes: ArrayDeque<BrushStroke>,
        context: Context,
        progressCallback: ProgressCallback
    ) {
        // Loops over a snapshot list rather than the deque itself; strokes without brushInfo are
        // skipped and produce no frame.
        val peek = revePenStrokes.toList()
        val dataList = ArrayDeque<BrushInfoConfig>()
        val peekArrayList = peek.asIterable()
        for (strokeElement in peekArrayList) {
            val brushConfig: BrushInfoConfig? = strokeElement.brushInfo
            if (brushConfig != null) {
                if (brushConfig.vertexCount > 200) {
                    // 顶点过多时拆分为多段，最多 40 段
                    val min = Math.min(brushConfig.vertexCount / 200, 40)
                    // Example: 499 vertices gives min = 2 and vertexPerBrush = 249, so the two
                    // pieces cover 498 vertices and the tail check below adds 1. With 9000
                    // vertices, min is capped at 40 and each piece gets 225 vertices.
                    val vertexPerBrush = brushConfig.vertexCount / min
                    var i = 0
                    while (i < min) {
                        val brushConfigCopy = brushConfig.copy()
                        brushConfigCopy.points = brushConfig.points?.let {
                            // The points array holds two values per vertex, so the vertex bounds
                            // are doubled to get array indices.
                            it.copyOfRange(i * vertexPerBrush * 2, (i + 1) * vertexPerBrush * 2)
                        }
                        brushConfigCopy.vertexCount = vertexPerBrush
                        val resources = context.resources
                        // Each piece decodes its own brush bitmap from the resource, and isRotate
                        // defaults to true when there is no res.
                        brushConfigCopy.brushBmp = brushConfig.res?.let {
                            BitmapFactory.decodeResource(resources, it.resBrush)
                        }
                        brushConfigCopy.isRotate = brushConfig.res?.isRotate ?: true
                        dataList.add(brushConfigCopy)
                        i++
                    }
                    // The leftover is vertexCount - min * vertexPerBrush, which is always fewer
                    // than min vertices. In the 499 example, the tail takes array indices 996 to
                    // 998.
                    if (brushConfig.vertexCount % vertexPerBrush > 0) {
                        val brushConfigCopy = brushConfig.copy()
                        brushConfigCopy.points = brushConfig.points?.let {
                            it.copyOfRange(min * vertexPerBrush * 2, brushConfig.vertexCount * 2)
                        }
                        brushConfigCopy.vertexCount = brushConfig.vertexCount % vertexPerBrush
                        val resources = context.resources
                        brushConfigCopy.brushBmp = brushConfig.res?.let {
                            BitmapFactory.decodeResource(resources, it.resBrush)
                        }
                        brushConfigCopy.isRotate = brushConfig.res?.isRotate ?: true
                        dataList.add(brushConfigCopy)
                    }
                } else {
                    val brushConfigCopy = brushConfig.copy()
                    val resources = context.resources
                    brushConfigCopy.brushBmp = brushConfig.res?.let {
                        BitmapFactory.decodeResource(resources, it.resBrush)
                    }
                    brushConfigCopy.isRotate = brushConfig.res?.isRotate ?: true
                    dataList.add(brushConfigCopy)
                }
            }
        }
        // The total given to the callback is the number of pieces, not strokes, which matches the
        // frame count passed to prepare.
        val heicProgressCallback = HeicProgressCallback(progressCallback, dataList.size)
        val quality = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
            .getInt("gif_quality", 2)
        // The speed preference maps to a delay of 200 - 2 * speed. The default 91 gives 18, and
        // any speed of 100 or more is clamped to 1.
        var interval = 200 - context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
            .getInt("gif_speed", 91) * 2
        if (interval <= 0) {
            interval = 1
        }
        val bgType = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
            .getInt("gif_background", 0)
        var encWidth  = context.resources.displayMetrics.widthPixels
        var encHeight = context.resources.displayMetrics.heightPixels
        val maxDim = Math.max(encWidth, encHeight)
        // Only when the longer side is over 1600 is the size scaled down and rounded down to
        // multiples of 8. For example, 3200x1440 becomes 1600x720. Smaller screens keep their
        // exact size.
        if (maxDim > 1600) {
            val s = 1600f / maxDim
            encWidth  = (encWidth  * s).toInt() / 8 * 8
            encHeight = (encHeight * s).toInt() / 8 * 8
            DebugLogger.writeLog("HeicFrameGenerator", "HEIC 分辨率超限，缩小为 ${encWidth}x${encHeight}")
        }
        val totalFrames = dataList.size
        DebugLogger.writeLog(
            "HeicFrameGenerator",
            "创建编码器 quality=$quality delay=$interval bgType=$bgType 帧数=$totalFrames 尺寸=${encWidth}x${encHeight} 路径=$outputPath"
        )
        DebugLogger.showLog("HeicFrameGenerator", "HEIC① 开始创建编码器(帧数=$totalFrames)")
        var encoder = HeicNative.Encoder()
        encoder.handle = 0L
        encoder.handle = HeicNative.nativeCreateEncoder(quality, interval, bgType)
        DebugLogger.writeLog("HeicFrameGenerator", "编码器已创建")
        DebugLogger.showLog("HeicFrameGenerator", "HEIC② 编码器创建成功，开始 prepare")
        // A zero handle means creation failed. The && skips prepare in that case, and prepare
        // counts as success only when it returns 0.
        val prepareResult = encoder.handle != 0L &&
            HeicNative.nativePrepareEncoder(encoder.handle, totalFrames, outputPath, encWidth, encHeight) == 0
        DebugLogger.writeLog("HeicFrameGenerator", "prepare 结果: $prepareResult")
        if (!prepareResult) {
            DebugLogger.showLog("HeicFrameGenerator", "HEIC 编码器 prepare 失败")
            DebugLogger.exportDebugLog()
            // The encoder is destroyed only if it was created, then its handle is reset to 0.
            if (encoder.handle != 0L) {
                HeicNative.nativeDestroyEncoder(encoder.handle)
                encoder.handle = 0L
            }
            return
        }
        DebugLogger.showLog("HeicFrameGenerator", "HEIC③ prepare 成功，提交渲染编码")
        val dataArray = dataList.toTypedArray<BrushInfoConfig>()
        DebugLogger.writeLog("HeicFrameGenerator",
            "调用 glDrawDataListToHeic（若日志停在此处，说明崩溃在 native 渲染/编码阶段）")
        // 写崩溃标记文件，失败时忽略
        runCatching { File(context.getExternalFilesDir(null), "heic_crash_marker").createNewFile() }
        // Before this call, a marker file is created, and any error from creating it is ignored.
        // The marker file is not deleted in this method, and on this success path the method does
        // not destroy the encoder.
        NorteMexNative.glDrawDataListToHeic(encoder, encWidth, encHeight, bgType, dataArray, heicProgressCallback)
        DebugLogger.writeLog("HeicFrameGenerator", "glDrawDataListToHeic 已提交")
        DebugLogger.showLog("HeicFrameGenerator", "HEIC④ 编码任务已提交（后台渲染中）")
    }

}
