package livephoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import stroke.BrushStroke
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.gif.LivePhotoProgressCallback
import com.brarorio.nortemex.paint.BrushInfoConfig
import com.brarorio.nortemex.processor.DispatchLambda
import com.brarorio.sometools.LivePhotoNative
import app.livephoto.LivePhotoMp4Writer
import app.livephoto.MotionPhotoBuilder
import app.reward.Entitlement
import app.core.DebugLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Google Live Photo 生成器。
 */
class LivePhotoFrameGenerator {

    /**
     * Builds a live photo at outputPath in one blocking call. The strokes become a queue of brush
     * configs, and totalFrames is the length of that queue. A native encoder is prepared at a size
     * taken from the screen and the saved GIF settings, and native rendering is started. The
     * thread then waits up to 60 seconds for the callback's latch. After the encoder is finalized,
     * buildFrameChain runs first, and generateMp4ForVivo runs only if it returns false. The
     * encoder is released on every path that reaches prepare.
     */
    fun generateLivePhoto(outputPath: String, penStrokes: ArrayDeque<BrushStroke>, context: Context, dispatchLambda: DispatchLambda) {
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: generateLivePhoto called with path=$outputPath, format=google")
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: penStrokes size=${penStrokes.size}")
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: context=$context")
        // Copies the deque into an immutable list, so later changes to penStrokes do not affect
        // this run or the MP4 path that gets strokeList.
        val strokeList = penStrokes.toMutableList().toList()
        val livePhotoBrushConfigs: ArrayDeque<BrushInfoConfig> = ArrayDeque<BrushInfoConfig>()
        for ((index, stroke) in strokeList.withIndex()) {
            // A stroke with no brushInfo adds no config, so it adds no frame.
            val brushInfo = stroke.brushInfo ?: continue
            // A stroke with more than 200 vertices is cut into up to 40 equal groups plus one
            // remainder group. Each group is its own config, so one long stroke takes several
            // frames.
            if (brushInfo.vertexCount > 200) {
                android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Splitting stroke into groups, vertexCount=${brushInfo.vertexCount}")
                val targetCount = 200
                // For example, 450 vertices gives 450/200 = 2 groups of 225 points each, with no
                // remainder. 9001 vertices gives 45 groups, capped to 40, so groupPoint is 9001/40
                // = 225 and 40*225 = 9000 points are covered. Because vertexCount is above 200
                // here, groups is at least 1, so the division on the next line never divides by
                // zero.
                val groups = (brushInfo.vertexCount / targetCount).coerceAtMost(40)
                val groupPoint = brushInfo.vertexCount / groups
                android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Group num=$groups, groupPoint=$groupPoint")
                repeat(groups) { groupIndex ->
                    android.util.Log.d("LivePhotoFrameGenerator",
                        "LIVE_PHOTO_DEBUG: Creating group $groupIndex/$groups")
                    livePhotoBrushConfigs.add(brushInfo.copy().apply {
                        // The points array holds two values per vertex, so vertex range
                        // [g*groupPoint, (g+1)*groupPoint) maps to array indices times 2. For g=1
                        // and groupPoint=225 that is indices 450 to 900.
                        points = brushInfo.points?.copyOfRange(groupIndex * groupPoint * 2, (groupIndex + 1) * groupPoint * 2)
                        vertexCount = groupPoint
                        val resources = context.resources
                        // Each config decodes its own brush bitmap from the resource, even when
                        // several configs come from one stroke. When res is null, brushBmp is null
                        // and isRotate defaults to true.
                        brushBmp = brushInfo.res?.let { BitmapFactory.decodeResource(resources, it.resBrush) }
                        isRotate = brushInfo.res?.isRotate ?: true
                    })
                }
                // The leftover is always smaller than groupPoint, because it is below groups (at
                // most 40) while groupPoint is at least 200. In the 9001-vertex case, 9001 % 225 =
                // 1, so one config with the single vertex at array indices 18000 to 18002 is
                // added.
                if (brushInfo.vertexCount % groupPoint > 0) {
                    livePhotoBrushConfigs.add(brushInfo.copy().apply {
                        points = brushInfo.points?.copyOfRange(groups * groupPoint * 2, brushInfo.vertexCount * 2)
                        vertexCount = brushInfo.vertexCount % groupPoint
                        val resources = context.resources
                        brushBmp = brushInfo.res?.let { BitmapFactory.decodeResource(resources, it.resBrush) }
                        isRotate = brushInfo.res?.isRotate ?: true
                    })
                    android.util.Log.d("LivePhotoFrameGenerator",
                        "LIVE_PHOTO_DEBUG: Added remainder group config with ${brushInfo.vertexCount % groupPoint} vertices")
                }
            } else {
                // Short strokes keep all their points. They only get a fresh brush bitmap and
                // rotate flag.
                livePhotoBrushConfigs.add(brushInfo.copy().apply {
                    val resources = context.resources
                    brushBmp = brushInfo.res?.let { BitmapFactory.decodeResource(resources, it.resBrush) }
                    isRotate = brushInfo.res?.isRotate ?: true
                })
            }
        }
        val totalFrames = livePhotoBrushConfigs.size
        val latch = CountDownLatch(1)
        // The callback gets the frame count and the latch. The wait further down depends on this
        // callback counting the latch down once rendering ends.
        val callback = LivePhotoProgressCallback(dispatchLambda, totalFrames, this, latch)

        val prefs = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
        val quality = prefs.getInt("gif_quality", 2)
        val requestedRatio = prefs.getInt("gif_ratio", 4)
        // Without HD entitlement the ratio is raised to at least 4, so scale is at most 1/4. With
        // entitlement, the stored ratio is used as is.
        val ratio = if (Entitlement.hasHdExport(context)) requestedRatio else maxOf(requestedRatio, 4)
        val scale = 1.0f / ratio
        val speedVal = prefs.getInt("gif_speed", 91)
        // The speed setting maps to a per-frame delay in milliseconds, and a delay of 0 or less is
        // clamped to 1. The default speed 91 gives 200-182 = 18 ms, so fps = 1000/18 = 55. Any
        // speed of 100 or more gives delay 1 and fps 1000.
        val delay = (200 - speedVal * 2).let { if (it <= 0) 1 else it }
        val fps = 1000 / delay
        val bgType = prefs.getInt("gif_background", 0)

        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Settings - quality=$quality, scale=$scale, delay=$delay, bgType=$bgType")

        val screenW = context.resources.displayMetrics.widthPixels
        val screenH = context.resources.displayMetrics.heightPixels
        // Both sides are scaled and then rounded down to a multiple of 8. For a 1080x2340 screen
        // at scale 0.25, 270 becomes 264 and 585 becomes 584.
        var outputW = (screenW * scale).toInt()
        if (outputW % 8 != 0) outputW = outputW / 8 * 8
        var outputH = (screenH * scale).toInt()
        if (outputH % 8 != 0) outputH = outputH / 8 * 8
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Canvas ${screenW}x${screenH} -> Output ${outputW}x${outputH} (8-byte aligned)")

        val configArray = livePhotoBrushConfigs.toTypedArray()
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Calling glDrawDataListToLivePhoto with ${configArray.size} configs")

        val encoder = LivePhotoNative.GoogleMicroVideoEncoder(quality, delay, bgType)
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Created Google Micro Video encoder")
        DebugLogger.writeLog(TAG, "LivePhoto① 编码器已创建，准备中")
        // A handle of 0 means there is no native encoder. Every native call below is skipped in
        // that case, and the run takes the prepare-failed branch.
        if (encoder.handle != 0L) {
            LivePhotoNative.nativeSetFlags(encoder.handle, 1)
        }
        val prepareOk = if (encoder.handle == 0L) {
            false
        } else {
            // Prepare succeeds only when the native call returns 0. isPrepared records this, and
            // finalize checks it later.
            val ok = LivePhotoNative.nativePrepareEncoder(encoder.handle, totalFrames, outputPath, outputW, outputH) == 0
            encoder.isPrepared = ok
            ok
        }
        if (prepareOk) {
            android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Encoder prepared successfully")
            DebugLogger.writeLog(TAG, "LivePhoto② prepare 成功，开始渲染 $totalFrames 帧")
            // Rendering runs in native code, and the callback tracks it. The return value is not
            // checked. The latch await that follows is what sees completion or a timeout.
            NorteMexNative.glDrawDataListToLivePhoto(encoder, outputW, outputH, bgType, "google", configArray, callback)
            try {
                // If the 60-second wait times out, the run is logged as a timeout, nothing is
                // finalized, and the encoder is released.
                val finished = latch.await(60L, TimeUnit.SECONDS)
                if (finished) {
                    android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Rendering completed, finalizing encoder")
                    DebugLogger.writeLog(TAG, "LivePhoto③ 渲染完成，finalize 中")
                    // isPrepared is cleared right after the finalize call. This keeps the finalize
                    // from being repeated on this encoder, whatever the result.
                    val finalized = if (encoder.isPrepared && encoder.handle != 0L) {
                        val result = LivePhotoNative.nativeFinalizeEncoder(encoder.handle)
                        encoder.isPrepared = false
                        result == 0
                    } else {
                        false
                    }
                    if (finalized) {
                        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Encoder finalized successfully")
                        // 先走提帧链路构建动态照片；失败时回退到渲染链路生成 MP4 并嵌入。
                        DebugLogger.writeLog(TAG, "LivePhoto④ finalize 成功，开始提帧构建动态照片")
                        // The frame chain reads frames stored in the encoder, so it has to run
                        // before encoder.release() in the finally block.
                        if (!buildFrameChain(encoder, outputPath, fps)) {
                            DebugLogger.writeLog(TAG, "LivePhoto 提帧链路失败，回退渲染链路")
                            generateMp4ForVivo(outputPath, strokeList, context, screenW, fps)
                        }
                    } else {
                        android.util.Log.e("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Failed to finalize encoder")
                        DebugLogger.writeLog(TAG, "LivePhoto finalize 失败")
                    }
                } else {
                    android.util.Log.e("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Timeout waiting for rendering!")
                    DebugLogger.writeLog(TAG, "LivePhoto 渲染超时")
                }
            } catch (e: InterruptedException) {
                android.util.Log.e("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Interrupted while waiting", e)
            } finally {
                // Runs on success, on timeout and on interrupt. The prepare-failed branch releases
                // the encoder separately.
                encoder.release()
            }
        } else {
            android.util.Log.e("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Failed to prepare encoder")
            DebugLogger.writeLog(TAG, "LivePhoto prepare 失败")
            // The latch is counted down even though no one waits on it in this branch, so the
            // count never stays pending for the callback.
            latch.countDown()
            encoder.release()
        }
        android.util.Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: Live Photo generation completed")
    }

    companion object {
        private const val TAG = "LivePhotoFrameGenerator"

        /**
         * 根据 encoder 内已保存的帧，构建 Google Live Photo 动态照片。
         * @return 构建成功返回 true；失败返回 false，调用方需回退渲染链路。
         */
        @JvmStatic fun buildFrameChain(encoder: LivePhotoNative.GoogleMicroVideoEncoder, jpegPath: String, fps: Int): Boolean {
            return try {
                // The frame count is read from the encoder. A zero handle or a count of zero or
                // less returns false, and the caller then falls back to the MP4 path.
                val n = if (encoder.handle == 0L) 0 else LivePhotoNative.nativeGetStoredFrameCount(encoder.handle)
                if (n <= 0) {
                    DebugLogger.writeLog(TAG, "提帧：编码器无已保存帧")
                    false
                } else {
                    // A one-element out-array that the native call fills with the frame size.
                    val dims = LongArray(1)
                    val first = if (encoder.handle == 0L) null else LivePhotoNative.nativeGetStoredFrameRgba(encoder.handle, 0, dims)
                    if (first == null) {
                        DebugLogger.writeLog(TAG, "提帧：首帧提取失败")
                        false
                    } else {
                        // The width is in the high 32 bits and the height in the low 32 bits. For
                        // example, 264x584 arrives as (264 shl 32) or 584.
                        val width = (dims[0] ushr 32).toInt()
                        val height = (dims[0] and 0xFFFFFFFFL).toInt()
                        if (width <= 0 || height <= 0) {
                            DebugLogger.writeLog(TAG, "提帧：帧尺寸无效")
                            false
                        } else {
                            DebugLogger.writeLog(TAG, "提帧链路开始(统一构建器): $n 帧 ${width}x$height")
                            // The builder receives only the frame count, the size, the fps and a
                            // lambda that pulls frame idx from the encoder on demand. The frames
                            // are fetched through the encoder handle, so the encoder must still be
                            // open while this call runs.
                            val built = MotionPhotoBuilder.buildMotionPhoto(n, width, height, fps, jpegPath, { idx -> encoder.getFrame(idx) })
                            DebugLogger.writeLog(TAG, "LivePhoto⑤ 提帧链路统一构建结果=$built")
                            built
                        }
                    }
                }
            } catch (t: Throwable) {
                DebugLogger.logException(TAG, "提帧链路异常", t)
                false
            }
        }

        /**
         * 生成 MP4，从中重建 JPEG 静帧，并将视频嵌入为 Motion Photo。
         */
        internal fun generateMp4ForVivo(jpegPath: String, strokes: List<BrushStroke>, context: Context, screenWidth: Int, fps: Int) {
            try {
                // The last extension is replaced: "/x/a.jpg" becomes "/x/a.mp4". A path with no
                // dot keeps its whole text and gets ".mp4" added.
                val mp4Path = jpegPath.substringBeforeLast('.') + ".mp4"
                DebugLogger.writeLog(TAG, "generateMp4ForVivo 开始: 笔画=${strokes.size} 屏宽=$screenWidth fps=$fps")
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: ========== 开始生成 MP4 for Vivo ==========")
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: JPEG 路径：$jpegPath")
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: MP4 路径：$mp4Path")
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: 笔刷数量：${strokes.size}")
                
                // Copies the strokes back into an ArrayDeque, the collection type the writer is
                // called with here.
                val livePhotoStratks = ArrayDeque<BrushStroke>()
                for (s in strokes) {
                    livePhotoStratks.add(s)
                }
                
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: 调用 Mp4FrameGenerator.generateMp4()")
                // The progress lambda ignores both values, so this call reports no progress to the
                // caller.
                LivePhotoMp4Writer.generateMp4(
                    mp4Path,
                    livePhotoStratks,
                    context,
                    screenWidth,
                    fps,
                    false,
                    true,
                    { _, _ -> /* No-op progress callback */ }
                )
                
                val jpegFile = File(jpegPath)
                val mp4File = File(mp4Path)
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: 文件验证 - JPEG存在: ${jpegFile.exists()}, 大小: ${jpegFile.length()}")
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: 文件验证 - MP4存在: ${mp4File.exists()}, 大小: ${mp4File.length()}")
                DebugLogger.writeLog(TAG, "MP4 生成完成: ${mp4File.exists()} ${mp4File.length()} bytes")
                
                // The JPEG is rebuilt and the video embedded only when the MP4 exists and is not
                // empty. Otherwise only the failure is logged, and the JPEG is left as it was.
                if (mp4File.exists() && mp4File.length() > 0) {
                    val wrote = rebuildJpeg(jpegPath, mp4Path)
                    DebugLogger.writeLog(TAG, "LivePhoto⑤ JPEG原生重建: $wrote")
                    // 获取视频时长（微秒）
                    var durationUs: Long = 0L
                    try {
                        val retriever = android.media.MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(mp4Path)
                            // A missing or non-numeric duration becomes 0. Milliseconds are
                            // converted to microseconds, so 3000 ms becomes 3,000,000 us. If the
                            // lookup throws, durationUs stays 0 and embedding still goes ahead.
                            val durationMs = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                            durationUs = durationMs * 1000L
                        } finally {
                            runCatching { retriever.release() }
                        }
                    } catch (t: Throwable) {
                        DebugLogger.logException(TAG, "查询 MP4 时长失败", t)
                    }
                    
                    // MotionPhoto 嵌入
                    val embedded = MotionPhotoEmbedder.embedVideo(jpegPath, mp4Path, durationUs, false, 24)
                    android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: Motion Photo 嵌入结果: $embedded")
                    DebugLogger.writeLog(TAG, "LivePhoto⑥ 视频嵌入结果: $embedded")
                } else {
                    DebugLogger.writeLog(TAG, "LivePhoto MP4 未生成，无法嵌入")
                }
                
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: ========== MP4 生成完成 ==========")
                android.util.Log.d(TAG, "LIVE_PHOTO_DEBUG: MP4 文件已成功生成：$mp4Path")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "LIVE_PHOTO_DEBUG: 生成 MP4 时发生异常", e)
                DebugLogger.logException(TAG, "生成 MP4 异常", e)
                DebugLogger.writeLog(TAG, "LivePhoto MP4 生成失败: ${e.javaClass.simpleName} ${e.message}")
            }
        }

        /**
         * 直接重建 JPEG：将 Bitmap 重新压缩后写回到 path。
         */
        internal fun rebuildJpegWithBitmap(bitmap: Bitmap, path: String): Boolean {
            // Returns true only when the bitmap compresses to non-empty bytes and the write to
            // path completes. Empty output leaves the file untouched.
            return try {
                    val os = ByteArrayOutputStream()
                    // 使用高质量压缩
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, os)
                    val jpegBytes = os.toByteArray()
                    if (jpegBytes.isEmpty()) {
                        DebugLogger.writeLog(TAG, "rebuildJpegWithBitmap: 压缩输出为空")
                        false
                    } else {
                        // Goes through writeJpeg so that any "vivo" trailer in the current file
                        // survives the rewrite.
                        writeJpeg(path, jpegBytes)
                        true
                    }
            } catch (t: Throwable) {
                DebugLogger.logException(TAG, "rebuildJpegWithBitmap 异常", t)
                false
            }
        }

        /**
         * 原生重建 JPEG：从 MP4 提取中间帧，写回到 jpegPath
         */
        internal fun rebuildJpeg(jpegPath: String, mp4Path: String): Boolean {
            // Returns true only when a frame was pulled from the MP4 and written back as the JPEG.
            // Every error is logged, and the method then returns false.
            var ok = false
            try {
                val retriever = android.media.MediaMetadataRetriever()
                var frame: Bitmap? = null
                
                try {
                    retriever.setDataSource(mp4Path)
                    val durationMs = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    // Half the duration in microseconds. A 3000 ms clip is sampled near 1,500,000
                    // us. An unknown duration gives 0, so the first sync frame is used.
                    val timeUs = (durationMs * 1000L) / 2  // 取中间帧
                    // 取最接近中间时刻的同步帧，失败时退回任意同步帧
                    frame = retriever.getFrameAtTime(timeUs, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    if (frame == null) {
                        // A time of -1 asks for any sync frame the retriever picks. This gives a
                        // second try when the mid-point lookup returns null.
                        frame = retriever.getFrameAtTime(-1, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }
                } finally {
                    // The retriever is released before the bitmap is used. Errors from release are
                    // swallowed so they cannot hide the frame result.
                    runCatching { retriever.release() }
                }
                
                if (frame == null) {
                    DebugLogger.writeLog(TAG, "rebuildJpeg: 从 MP4 提取静帧失败")
                } else {
                    ok = rebuildJpegWithBitmap(frame, jpegPath)
                    // The bitmap is recycled only after the JPEG is written, because
                    // rebuildJpegWithBitmap still reads it until then.
                    frame.recycle()
                }
            } catch (t: Throwable) {
                DebugLogger.logException(TAG, "rebuildJpeg 异常", t)
            }
            return ok
        }

        /**
         * 写入 JPEG：若原文件末尾 512B 内存在 "vivo" 标记，则保留该标记起的尾附数据并追加到新 JPEG 之后。
         */
        internal fun writeJpeg(path: String, jpegBytes: ByteArray) {
            val f = File(path)
            // The whole existing file is read into memory. A missing file gives an empty array, so
            // no trailer is kept.
            val existing = if (f.exists()) f.readBytes() else ByteArray(0)
            var trailer = ByteArray(0)
            if (existing.size >= 4) {
                // 在末尾 512B 内从后向前扫 "vivo"
                val start = maxOf(0, existing.size - 512)
                var i = existing.size - 4
                while (i >= start) {
                    if (existing[i] == 'v'.code.toByte() && existing[i+1] == 'i'.code.toByte() &&
                        existing[i+2] == 'v'.code.toByte() && existing[i+3] == 'o'.code.toByte()) {
                        // The trailer runs from the marker to the end of the old file, and it is
                        // copied before the file is overwritten.
                        trailer = existing.copyOfRange(i, existing.size)
                        break
                    }
                    i--
                }
            }
            // FileOutputStream truncates the file. The new JPEG is written first and the kept
            // trailer follows it, so the trailer again sits at the end.
            FileOutputStream(f).use { out ->
                out.write(jpegBytes)
                if (trailer.isNotEmpty()) {
                    out.write(trailer)
                }
            }
            DebugLogger.writeLog(TAG, "writeJpeg: 完成 JPEG=${jpegBytes.size}B trailer=${trailer.size}B")
        }
    }
}
