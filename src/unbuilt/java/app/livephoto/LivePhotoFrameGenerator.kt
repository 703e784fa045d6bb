/*
 * Turns a queue of brush strokes into a motion photo. generateLivePhoto splits long strokes into
 * bounded vertex groups, reads export settings from shared preferences and sizes the output. It
 * then drives a native encoder in a fixed order: set flags, prepare, render, wait on a
 * CountDownLatch that the progress callback releases, finalize, read back, release. After a
 * successful finalize, buildFrameChain reads the encoder's stored RGBA frames back and hands them
 * to FrameChainBuilder. If that returns false, generateVivoMp4 renders the strokes again into an
 * MP4 and embeds it into the JPEG, whose still is rebuilt through writeJpeg, which keeps a short
 * trailer found near the end of the existing file.
 */
package app.livephoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import brush.BrushStroke
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.gif.LivePhotoProgressCallback
import com.brarorio.nortemex.paint.BrushInfoConfig
import com.brarorio.nortemex.processor.PairMapper
import com.brarorio.sometools.LivePhotoNative
import com.brarorio.sometools.LivePhotoNative.GoogleMicroVideoEncoder
import app.core.DebugLogger
import app.reward.Entitlement
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min

/**
 * Live Photo 提帧生成器
 * 将笔刷数据转换为 Google/Vivo Motion Photo 格式的动态照片
 */
class LivePhotoFrameGenerator {

    companion object {
        private const val TAG = "LivePhotoFrameGenerator"

        /**
         * 提帧：从编码器已保存的 RGBA 帧构建动态照片。
         * @return true 表示构建成功；false 表示需回退渲染链路。
         */
        fun buildFrameChain(
            encoder: GoogleMicroVideoEncoder,
            jpegPath: String,
            frameDelay: Int
        ): Boolean {
            return try {
                // The frame count is read only while the native handle is nonzero. A zero handle
                // counts as zero frames, so the method returns false and the caller falls back.
                val frameCount = encoder.nativeHandle.let {
                    if (it != 0L) LivePhotoNative.nativeGetStoredFrameCount(it) else 0
                }
                if (frameCount <= 0) {
                    DebugLogger.writeLog(TAG, "提帧：编码器无已保存帧")
                    return false
                }

                // 读取首帧尺寸
                val probe = LongArray(1)
                // Frame 0 is fetched once to learn the dimensions, which the native call writes
                // packed into probe[0]. A null result ends the chain with false.
                val first = encoder.nativeHandle.let {
                    if (it != 0L) LivePhotoNative.nativeGetStoredFrameRgba(it, 0, probe) else null
                }
                if (first == null) {
                    DebugLogger.writeLog(TAG, "提帧：首帧提取失败")
                    return false
                }

                // probe[0] packs the width in the high 32 bits and the height in the low 32 bits.
                // For example, 0x0000043800000780 gives w = 1080 and h = 1920. ushr shifts without
                // sign extension.
                val w = (probe[0] ushr 32).toInt()
                val h = (probe[0] and 0xFFFFFFFFL).toInt()
                if (w <= 0 || h <= 0) {
                    DebugLogger.writeLog(TAG, "提帧：帧尺寸无效")
                    return false
                }

                val logger = DebugLogger
                logger.writeLog(TAG, "提帧链路开始(统一构建器): $frameCount 帧 ${w}x$h")

                // 按序号读取编码器已保存的 RGBA 帧
                val provider = { index: Int ->
                    val frameInfo = LongArray(1)
                    encoder.nativeHandle.let {
                        // Each provider call re-checks the handle and returns null for a zero
                        // handle. The packed size written into frameInfo is not read, so every
                        // frame is taken to have the first frame's w and h.
                        if (it != 0L) LivePhotoNative.nativeGetStoredFrameRgba(it, index, frameInfo) else null
                    }
                }

                // The boolean from FrameChainBuilder.build is this method's result. Any Throwable
                // thrown here or earlier is logged and turned into false.
                val result = FrameChainBuilder.build(
                    frameCount, w, h, frameDelay, jpegPath, provider
                )
                logger.showLog("LivePhotoFrameGenerator", "LivePhoto⑤ 提帧链路统一构建结果=$result")
                result
            } catch (t: Throwable) {
                DebugLogger.logException(TAG, "提帧链路异常", t)
                false
            }
        }

        /**
         * 为 Vivo 生成 MP4：渲染笔画生成 MP4，重建 JPEG 静帧并嵌入视频形成动态照片。
         */
        fun generateVivoMp4(
            jpegPath: String,
            penStrokes: List<BrushStroke>,
            context: Context,
            outputWidth: Int,
            frameDelay: Int
        ) {
            val logger = DebugLogger
            try {
                // The MP4 is named by appending ".mp4" to the string that x2.e.A returns for
                // jpegPath.
                val outputPath = x2.e.A(jpegPath) + ".mp4"
                logger.writeLog(TAG, "generateMp4ForVivo 开始: 笔画=${penStrokes.size} 屏宽=$outputWidth fps=$frameDelay")
                Log.d(TAG, "LIVE_PHOTO_DEBUG: ========== 开始生成 MP4 for Vivo ==========")
                Log.d(TAG, "LIVE_PHOTO_DEBUG: JPEG 路径：$jpegPath")
                Log.d(TAG, "LIVE_PHOTO_DEBUG: MP4 路径：$outputPath")
                Log.d(TAG, "LIVE_PHOTO_DEBUG: 笔刷数量：${penStrokes.size}")

                // Strokes are copied into a new ArrayDeque in list order, so the caller's list
                // itself is not passed to Mp4FrameGenerator.
                val penListWin = ArrayDeque<BrushStroke>()
                for (stroke in penStrokes) {
                    penListWin.add(stroke)
                }

                // 使用 Mp4FrameGenerator 生成 MP4
                Log.d(TAG, "LIVE_PHOTO_DEBUG: 调用 Mp4FrameGenerator.generateMp4()")
                // This call runs to completion before the MP4 file's existence and size are
                // checked to decide whether embedding can happen.
                Mp4FrameGenerator.generateMp4(
                    outputPath,
                    penListWin,
                    context,
                    outputWidth,
                    frameDelay,
                    false,
                    true,
                    FrameProgressListener
                )

                val jpegFile = File(jpegPath)
                val mp4File = File(outputPath)

                Log.d(TAG, "LIVE_PHOTO_DEBUG: 文件验证 - JPEG存在: ${jpegFile.exists()}, 大小: ${jpegFile.length()}")
                Log.d(TAG, "LIVE_PHOTO_DEBUG: 文件验证 - MP4存在: ${mp4File.exists()}, 大小: ${mp4File.length()}")
                logger.writeLog(TAG, "MP4 生成完成: ${mp4File.exists()} ${mp4File.length()} bytes")

                // Only a non-empty MP4 leads to the still rebuild and embedding. rebuildJpeg's
                // result is only logged, so embedding still runs over the existing JPEG when the
                // rebuild fails.
                if (mp4File.exists() && mp4File.length() > 0) {
                    // 原生 JPEG 重建：从 MP4 中间帧重新编码为 JPEG
                    val reb = rebuildJpeg(jpegPath, outputPath)
                    logger.showLog(TAG, "LivePhoto⑤ JPEG原生重建: $reb")

                    // 查询 MP4 时长（微秒），用于视频嵌入
                    val durationUs = try {
                        val mmr = android.media.MediaMetadataRetriever()
                        try {
                            mmr.setDataSource(outputPath)
                            val d = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                            // The metadata duration is in milliseconds and becomes microseconds
                            // here, so 3000 ms gives 3,000,000 µs. Missing or unparsable metadata
                            // yields 0, and any failure during the query also yields 0 instead of
                            // aborting.
                            d * 1000L
                        } finally { try { mmr.release() } catch (_: Throwable) {} }
                    } catch (t: Throwable) { logger.logException(TAG, "查询 MP4 时长失败", t); 0L }
                    // The result of embedding the MP4 with its duration into the JPEG is only
                    // logged and not returned.
                    val embeddedResult = MotionPhotoEmbedder.embed(jpegPath, 24, outputPath, false, durationUs)
                    Log.d(TAG, "LIVE_PHOTO_DEBUG: Motion Photo 嵌入结果: $embeddedResult")
                    logger.showLog(TAG, "LivePhoto⑥ 视频嵌入结果: $embeddedResult")
                } else {
                    logger.showLog(TAG, "LivePhoto MP4 未生成，无法嵌入")
                }

                Log.d(TAG, "LIVE_PHOTO_DEBUG: ========== MP4 生成完成 ==========")
                Log.d(TAG, "LIVE_PHOTO_DEBUG: MP4 文件已成功生成：$outputPath")
            } catch (e: Exception) {
                // Only Exception is caught, so Errors raised during generation reach the caller.
                Log.e(TAG, "LIVE_PHOTO_DEBUG: 生成 MP4 时发生异常", e)
                logger.logException(TAG, "生成 MP4 异常", e)
                logger.showLog(TAG, "LivePhoto MP4 生成失败: ${e.javaClass.simpleName} ${e.message}")
            }
        }

        // ==================== 原生 JPEG 保存 ====================

        /**
         * 将 Bitmap 压缩为 JPEG 并覆写到指定路径，保留原文件尾部附加数据。
         * @return 是否成功
         */
        fun saveBitmapAsJpeg(jpegPath: String, bitmap: Bitmap): Boolean {
            return try {
                val out = ByteArrayOutputStream()
                // JPEG quality is 92 on the 0–100 scale. Compressing into memory first means the
                // file is left untouched when the output is empty.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                val data = out.toByteArray()
                if (data.isEmpty()) {
                    DebugLogger.writeLog(TAG, "rebuildJpegWithBitmap: 压缩输出为空")
                    false
                } else {
                    // writeJpeg replaces the whole file and reattaches the trailer kept from the
                    // old contents.
                    writeJpeg(jpegPath, data)
                    true
                }
            } catch (t: Throwable) {
                DebugLogger.logException(TAG, "rebuildJpegWithBitmap 异常", t)
                false
            }
        }

        /**
         * 从 MP4 中间帧重新编码 JPEG，保留原文件尾部附加数据。
         * @return 是否成功
         */
        fun rebuildJpeg(jpegPath: String, mp4Path: String): Boolean {
            return try {
                val mmr = android.media.MediaMetadataRetriever()
                var bitmap: Bitmap? = null
                try {
                    mmr.setDataSource(mp4Path)
                    val durationMs = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L
                    // The target is the clip's midpoint in microseconds, so a 4000 ms clip gives
                    // 2,000,000 µs. An unknown duration gives 0, the start of the clip.
                    val exactUs = durationMs * 1000L / 2
                    // OPTION_CLOSEST_SYNC snaps to the nearest sync frame, so the still may come
                    // from a little before or after the midpoint.
                    bitmap = mmr.getFrameAtTime(exactUs, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    // A negative time lets the retriever pick any representative frame, used only
                    // when the midpoint seek returned null.
                    if (bitmap == null) bitmap = mmr.getFrameAtTime(-1L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally { try { mmr.release() } catch (_: Throwable) {} }

                // The retriever has already been released in the finally block, on success and on
                // failure alike.
                if (bitmap == null) {
                    DebugLogger.writeLog(TAG, "rebuildJpeg: 从 MP4 提取静帧失败")
                    false
                } else {
                    val ok = saveBitmapAsJpeg(jpegPath, bitmap)
                    // The bitmap is recycled after saving. saveBitmapAsJpeg catches its own
                    // failures, so this line runs whenever a frame was extracted.
                    bitmap.recycle()
                    ok
                }
            } catch (t: Throwable) {
                DebugLogger.logException(TAG, "rebuildJpeg 异常", t)
                false
            }
        }

        /**
         * 将重编码的 JPEG 数据写入文件，保留原文件末尾 512 字节内最后一个 "vivo" 标记起的附加数据。
         * @param filePath JPEG 文件路径
         * @param jpegData 重编码后的 JPEG 数据
         */
        fun writeJpeg(filePath: String, jpegData: ByteArray) {
            val file = File(filePath)
            // 保存原文件尾部以 "vivo" 标记开始的附加数据
            val existingData = if (file.exists()) file.readBytes() else ByteArray(0)
            // The whole existing file is read into memory first; a missing file gives an empty
            // array and therefore no trailer. Only the last 512 bytes are searched for the marker.
            val xmpSearchRange = 512
            val searchStart = max(0, existingData.size - xmpSearchRange)
            // With no marker found, trailingStart stays at the file size and nothing is kept. The
            // scan runs backward from size−4 so that i+3 stays in bounds, and stops at the marker
            // occurrence nearest the end. For example, a 10,000-byte file is scanned from 9996
            // down to 9488, and a marker at 9800 keeps 200 bytes. Files shorter than 4 bytes give
            // an empty range.
            var trailingStart = existingData.size
            // 从末尾向前查找
            for (i in existingData.size - 4 downTo searchStart) {
                if (existingData[i] == 'v'.code.toByte()
                    && existingData[i + 1] == 'i'.code.toByte()
                    && existingData[i + 2] == 'v'.code.toByte()
                    && existingData[i + 3] == 'o'.code.toByte()) {
                    trailingStart = i
                    break
                }
            }
            // The kept trailer runs from the start of the marker to the end of the file, marker
            // included.
            val preservedTrailing = existingData.copyOfRange(trailingStart, existingData.size)

            // 写入重编码的 JPEG + 保留的尾部附加数据
            FileOutputStream(file).use { fos ->
                fos.write(jpegData)
                // FileOutputStream truncates the file, so the new JPEG bytes replace the old image
                // and the trailer follows right after them.
                if (preservedTrailing.isNotEmpty()) {
                    fos.write(preservedTrailing)
                }
            }

            DebugLogger.writeLog(TAG, "writeJpeg: 完成 JPEG=${jpegData.size}B trailer=${preservedTrailing.size}B")
        }
    }

    /**
     * Blocks the calling thread for up to 60 seconds while native rendering runs, then reads back
     * or falls back on the same thread.
     */
    fun generateLivePhoto(
        outputPath: String,
        penStrokes: ArrayDeque<BrushStroke>,
        context: Context,
        pairMapper: PairMapper
    ) {
        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: generateLivePhoto called with path=$outputPath, format=google")
        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: penStrokes size=${penStrokes.size}")
        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: context=$context")

        // strokesArray is also reused as the stroke list for the fallback generateVivoMp4 call.
        val strokesArray: List<BrushStroke> = f2.i.a0(f2.i.g0(penStrokes))

        val dataSet: ArrayDeque<BrushInfoConfig> = ArrayDeque()

        /**处理 strokes 为 configs*/
        strokesArray.forEachIndexed { _, strokeInfo ->
            val brushInfo = strokeInfo.brushInfo ?: return@forEachIndexed

            // Strokes over 200 vertices are split into groupNum = min(vertexCount/200, 40) chunks
            // of groupPoint vertices each. Each chunk therefore holds at least 200 vertices. For
            // example, 1001 vertices gives groupNum 5 and groupPoint 200: five chunks plus a
            // 1-vertex remainder, six configs in all.
            if (brushInfo.vertexCount > 200) {
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Splitting stroke into groups, vertexCount=${brushInfo.vertexCount}")
                val groupNum = min((brushInfo.vertexCount / 200), 40)
                val groupPoint = brushInfo.vertexCount / groupNum
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Group num=$groupNum, groupPoint=$groupPoint")

                for (index in 0 until groupNum) {
                    android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Creating group $index/$groupNum")
                    val currentPointArray = brushInfo.copy()
                    // points holds two values per vertex, hence the ×2 offsets. The array needs at
                    // least vertexCount*2 entries, or copyOfRange throws.
                    currentPointArray.points = brushInfo.points?.copyOfRange(index * groupPoint * 2, (index + 1) * groupPoint * 2)
                    currentPointArray.vertexCount = groupPoint
                    // Each chunk decodes its own brush bitmap from resources. Without res the
                    // bitmap is null and isRotate defaults to true.
                    currentPointArray.brushBmp = brushInfo.res?.let { BitmapFactory.decodeResource(context.getResources(), it.resBrush) }
                    currentPointArray.isRotate = brushInfo.res?.isRotate ?: true
                    dataSet.add(currentPointArray)
                }

                // groupPoint is at least 200, and the vertices left after groupNum chunks number
                // fewer than groupNum (at most 40). So vertexCount % groupPoint is exactly that
                // leftover, and this range covers the remaining vertices.
                if (brushInfo.vertexCount % groupPoint > 0) {
                    val currentPointArray = brushInfo.copy()
                    currentPointArray.points = brushInfo.points?.copyOfRange(groupNum * groupPoint * 2, brushInfo.vertexCount * 2)
                    currentPointArray.vertexCount = brushInfo.vertexCount % groupPoint
                    currentPointArray.brushBmp = brushInfo.res?.let { BitmapFactory.decodeResource(context.getResources(), it.resBrush) }
                    currentPointArray.isRotate = brushInfo.res?.isRotate ?: true
                    dataSet.add(currentPointArray)
                    android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Added remainder group config with ${currentPointArray.vertexCount} vertices")
                }
            } else {
                // Strokes of 200 vertices or fewer keep all their points in a single config.
                val currentPointArray = brushInfo.copy()
                currentPointArray.brushBmp = brushInfo.res?.let { BitmapFactory.decodeResource(context.getResources(), it.resBrush) }
                currentPointArray.isRotate = brushInfo.res?.isRotate ?: true
                dataSet.add(currentPointArray)
            }
        }

        // One frame per config: totalFrames goes to both the progress callback and the encoder's
        // prepare call.
        val totalFrames = dataSet.size

        // 使用 CountDownLatch 等待渲染完成
        val latch = CountDownLatch(1)
        // The callback receives the latch; the wait below relies on it counting down when
        // rendering ends.
        val progressCallback = LivePhotoProgressCallback(pairMapper, totalFrames, this, latch)

        // 配置 Live Photo 参数
        val encodeQuality = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_quality", 2)
        val scale = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_ratio", 4)
        // Without the HD entitlement, the divisor is at least 4. The default gif_ratio of 4 gives
        // animationRatio 0.25.
        val scaleFactor = if (Entitlement.hasHdExport(context)) scale.toFloat() else max(scale, 4).toFloat()
        val animationRatio = 1f / scaleFactor
        val maxValue = 200
        val minValue = 0
        val currentValue = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_speed", 91)
        // Integer math maps gif_speed to a rate. The default 91 gives 200 − 182 = 18, so
        // frameDelay = 1000/18 = 55 ms. Speeds of 100 or above give 0 or less, which is clamped to
        // 1, so frameDelay becomes 1000 ms.
        var newVelocity = maxValue - currentValue * (maxValue - minValue) / 100
        if (newVelocity <= 0) {
            newVelocity = 1
        }
        // frameDelay feeds only the read-back and fallback paths; the encoder itself receives
        // newVelocity.
        val frameDelay = 1000 / newVelocity
        val backgroundImgType = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_background", 0)

        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Settings - quality=$encodeQuality, scale=$animationRatio, delay=$newVelocity, bgType=$backgroundImgType")
        
        val outputFormat = "google"

        // 获取 Canvas 尺寸并对齐到 8 的倍数
        val canvasWidth = context.resources.displayMetrics.widthPixels
        val canvasHeight = context.resources.displayMetrics.heightPixels
        var alignedWidth = (canvasWidth * animationRatio).toInt()
        var alignedHeight = (canvasHeight * animationRatio).toInt()
        // Both sides are rounded down to multiples of 8. A 1080×2340 screen at ratio 0.25 gives
        // 270×585, which becomes 264×584.
        if (alignedWidth % 8 != 0) {
            alignedWidth = (alignedWidth / 8) * 8
        }
        if (alignedHeight % 8 != 0) {
            alignedHeight = (alignedHeight / 8) * 8
        }
        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Canvas ${canvasWidth}x${canvasHeight} -> Output ${alignedWidth}x${alignedHeight} (8-byte aligned)")

        val configs: Array<BrushInfoConfig> = dataSet.toTypedArray()
        
        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Calling glDrawDataListToLivePhoto with ${configs.size} configs")
        
        val encoder = GoogleMicroVideoEncoder(
            encodeQuality,
            newVelocity,
            backgroundImgType
        )
        
        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Created Google Micro Video encoder")
        val logger = DebugLogger
        logger.showLog(TAG, "LivePhoto① 编码器已创建，准备中")

        // Flags are set before prepare, and only for a nonzero handle. A zero handle also makes
        // prepared false below.
        if (encoder.nativeHandle != 0L) {
            LivePhotoNative.nativeSetFlags(encoder.nativeHandle, 1)
        }

        // prepare 编码器
        val prepared = if (encoder.nativeHandle != 0L) {
            // The native prepare returns 0 on success. encoder.prepared records this so that
            // finalize runs only for a prepared encoder.
            val ok = LivePhotoNative.nativePrepareEncoder(
                encoder.nativeHandle, totalFrames, outputPath, alignedWidth, alignedHeight
            ) == 0
            encoder.prepared = ok
            ok
        } else false

        if (prepared) {
            android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Encoder prepared successfully")
            logger.writeLog(TAG, "LivePhoto② prepare 成功，开始渲染 $totalFrames 帧")

            // 启动渲染
            NorteMexNative.glDrawDataListToLivePhoto(
                encoder,
                alignedWidth,
                alignedHeight,
                backgroundImgType,
                outputFormat,
                configs,
                progressCallback
            )

            try {
                // Waits at most 60 seconds. On timeout, finalize and read-back are skipped, but
                // the encoder is still released in the finally block.
                val finished = latch.await(60, java.util.concurrent.TimeUnit.SECONDS)
                if (finished) {
                    android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Rendering completed, finalizing encoder")
                    logger.writeLog(TAG, "LivePhoto③ 渲染完成，finalize 中")

                    // finalize 编码器
                    val result = if (encoder.prepared && encoder.nativeHandle != 0L)
                        // prepared is cleared as soon as finalize returns, whatever its code, so
                        // finalize cannot run twice on this encoder.
                        LivePhotoNative.nativeFinalizeEncoder(encoder.nativeHandle).also {
                            encoder.prepared = false
                        } == 0
                    else false

                    if (result) {
                        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Encoder finalized successfully")
                        logger.writeLog(TAG, "LivePhoto④ finalize 成功，开始提帧构建动态照片")

                        // 从编码器已保存的帧构建动态照片，失败时回退渲染链路
                        val jpegBuilt = buildFrameChain(encoder, outputPath, frameDelay)
                        // outputPath serves as the JPEG path for the read-back. The fallback
                        // receives the unscaled screen width, not the aligned output width.
                        if (!jpegBuilt) {
                            logger.showLog(TAG, "LivePhoto 提帧链路失败，回退渲染链路")
                            generateVivoMp4(outputPath, strokesArray, context, canvasWidth, frameDelay)
                        }
                    } else {
                        android.util.Log.e(TAG, "LIVE_PHOTO_DEBUG: Failed to finalize encoder")
                        logger.showLog(TAG, "LivePhoto finalize 失败")
                    }
                } else {
                    android.util.Log.e(TAG, "LIVE_PHOTO_DEBUG: Timeout waiting for rendering!")
                    logger.showLog(TAG, "LivePhoto 渲染超时")
                }
            } catch (e: InterruptedException) {
                android.util.Log.e(TAG, "LIVE_PHOTO_DEBUG: Interrupted while waiting", e)
            } finally {
                // Release runs on every exit from the wait: success, failure, timeout and
                // interruption.
                encoder.release()
            }
        } else {
            android.util.Log.e(TAG, "LIVE_PHOTO_DEBUG: Failed to prepare encoder")
            logger.showLog(TAG, "LivePhoto prepare 失败")
            // prepare 失败时释放 latch
            latch.countDown()
            if (encoder.nativeHandle != 0L) {
                encoder.release()
            }
        }

        android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Live Photo generation completed")
    }
}
