/*
 * Renders a queue of brush strokes into an H.264 MP4 and can then append a 168-byte trailer to it.
 * generateMp4 turns the strokes into per-frame configs and tries up to three encoder formats. It
 * starts a drain thread that feeds a MediaMuxer, hands the encoder's input Surface to native GL
 * rendering, waits up to 120 seconds, then signals end of stream and releases the encoder, muxer
 * and surface. appendVivoTrailer runs only after the muxer is closed, so the trailer lands after
 * the MP4's last byte. It takes its id from a same-named JPEG through extractTimestampId and has
 * buildVivoTrailer lay out the bytes.
 */
package app.livephoto

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import app.core.DebugLogger
import brush.BrushDefaults
import stroke.BrushStroke
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.gif.ProgressCallback
import com.brarorio.nortemex.paint.BrushInfoConfig
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/**
 * 📹 Live Photo MP4视频帧生成器 - 彩蛋动画视频
 *
 * 核心技术：
 * - MediaCodec H.264编码
 * - MediaMuxer MP4封装
 * - native GL 渲染笔触到编码器 Surface
 * - vivo trailer 追加（Live Photo 特征标记）
 */
object LivePhotoMp4Writer {

    /**
     * 生成MP4视频
     *
     * @param outputPath 输出MP4文件路径
     * @param strokes 笔触队列
     * @param context 上下文
     * @param width 视频宽度
     * @param fps 帧率
     * @param solidBackground 为 true 时背景模式固定为 1，否则读取 gif_background 设置
     * @param appendTrailer 是否追加vivo trailer
     * @param progressCallback 渲染进度回调
     */
    fun generateMp4(
        outputPath: String,
        strokes: ArrayDeque<BrushStroke>,
        context: Context,
        width: Int,
        fps: Int,
        solidBackground: Boolean,
        appendTrailer: Boolean,
        progressCallback: (Int, Int) -> Unit
    ) {
        // Each config added here becomes one animation frame in list order; its size is both the
        // logged frame count and the total passed to the progress callback.
        val animationConfigs = ArrayDeque<BrushInfoConfig>()

        // 从笔触构造动画帧配置，超过200顶点的笔触拆分为多帧
        for (stroke in strokes.toList()) {
            // Strokes without brushInfo contribute no frame; iterating a toList snapshot leaves
            // the caller's deque untouched.
            val bi = stroke.brushInfo ?: continue
            if (bi.vertexCount <= 200) {
                // 小笔触，直接添加
                val c = bi.copy()
                val defaultConfig = BrushDefaults.config
                c.brushBmp =
                    if (bi.res != null) BitmapFactory.decodeResource(
                        context.resources,
                        bi.res!!.resBrush
                    ) else null
                c.isRotate = bi.res == null || bi.res!!.isRotate
                animationConfigs.add(c)
            } else {
                // 大笔触，拆分添加
                val baseParts = bi.vertexCount / 200
                // For vertexCount above 200, baseParts is at least 1, and num = vertexCount /
                // parts is always at least 200, so the leftover below is smaller than parts.
                // Example: 1001 vertices give parts = 5 and num = 200, five 200-vertex chunks,
                // then one 1-vertex chunk.
                val parts = minOf(baseParts, 40) // 最多拆分成40份
                val num = bi.vertexCount / parts
                for (part in 0..<parts) {
                    val c = bi.copy()
                    // points holds two values per vertex, so chunk k covers indices [k*num*2,
                    // (k+1)*num*2).
                    c.points = if (bi.points != null) bi.points!!.copyOfRange(
                        part * num * 2,
                        (part + 1) * num * 2
                    ) else null
                    c.vertexCount = num
                    val defaultConfig = BrushDefaults.config
                    c.brushBmp =
                        if (bi.res != null) BitmapFactory.decodeResource(
                            context.resources,
                            bi.res!!.resBrush
                        ) else null
                    c.isRotate = bi.res == null || bi.res!!.isRotate
                    animationConfigs.add(c)
                }
                // 处理余数
                if (bi.vertexCount % num > 0) {
                    val c = bi.copy()
                    c.points = if (bi.points != null) bi.points!!.copyOfRange(
                        parts * num * 2,
                        bi.vertexCount * 2
                    ) else null
                    c.vertexCount = bi.vertexCount % num
                    val defaultConfig = BrushDefaults.config
                    c.brushBmp =
                        if (bi.res != null) BitmapFactory.decodeResource(
                            context.resources,
                            bi.res!!.resBrush
                        ) else null
                    c.isRotate = bi.res == null || bi.res!!.isRotate
                    animationConfigs.add(c)
                }
            }
        }

        // Returns before any encoder or muxer exists, so no output file is created.
        if (animationConfigs.isEmpty()) {
            DebugLogger.showLog("MP4", "MP4 无分组帧，跳过生成")
            return
        }
        DebugLogger.writeLog("Mp4FrameGenerator", "generateMp4 开始: 帧数=${animationConfigs.size} 屏宽=$width fps=$fps trailer=$appendTrailer 输出=$outputPath")

        // 确保尺寸是偶数
        var w = width
        // The encoder needs even dimensions and the height follows a 9:16 portrait ratio. Example:
        // width 1000 gives h = 16000/9 = 1777, bumped to 1778; width 1081 becomes 1080 and h =
        // 1920.
        if (w % 2 != 0) w--
        var h = w * 16 / 9
        if (h % 2 != 0) h++

        val targetFps = if (fps > 0) fps else 30

        // 比特率上限 10Mbps
        val videoBitRate = minOf(
            w * h * targetFps * 4,
            10_000_000
        )
        val encWidth = if (w % 2 == 0) w else w - 1   // 确保宽度为偶数
        val encHeight = if (h % 2 == 0) h else h - 1   // 确保高度为偶数
        // Encoder
        var encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

        // 准备多种格式配置，提高兼容性
        val formatProviders: List<() -> MediaFormat> = listOf(
            AvcFormatProvider(encWidth, encHeight, videoBitRate, targetFps, 0),
            AvcFormatProvider(encWidth, encHeight, videoBitRate, targetFps, 1),
            AvcFormatProvider(encWidth, encHeight, videoBitRate, targetFps, 2)
        )

        // 尝试多种格式配置
        var surface: Surface? = null
        var configSuccess = false

        // configure, createInputSurface and start must run in that order on an unconfigured codec.
        // Any exception moves on to the next format.
        for (attemptIndex in formatProviders.indices) {
            try {
                android.util.Log.d(
                    "Mp4FrameGenerator",
                    "尝试编码器配置 #" + (attemptIndex + 1) + "/" + formatProviders.size
                )

                val testFormat = formatProviders[attemptIndex].invoke()

                // 尝试配置编码器
                encoder.configure(testFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                surface = encoder.createInputSurface()
                encoder.start()
                configSuccess = true
                android.util.Log.d("Mp4FrameGenerator", "编码器配置成功 #" + (attemptIndex + 1))
                break
            } catch (e: Exception) {
                android.util.Log.w(
                    "Mp4FrameGenerator",
                    "编码器配置 #" + (attemptIndex + 1) + " 失败: " + e.message
                )
                // A codec that failed configuration is released and recreated before the next
                // attempt. After the last attempt it is left for the release below.
                if (attemptIndex < formatProviders.size - 1) {
                    encoder.release()
                    Thread.sleep(100)
                    // 已释放的编码器不能再配置，为下一次尝试重新创建
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                }
            }
        }

        if (!configSuccess) {
            android.util.Log.e("Mp4FrameGenerator", "所有编码器配置都失败了，跳过MP4生成")
            DebugLogger.showLog("MP4", "MediaCodec 全部配置失败，无法生成视频")
            encoder.release()
            return
        }
        DebugLogger.writeLog("Mp4FrameGenerator", "MediaCodec 配置成功，尺寸=${encWidth}x$encHeight")

        // Muxer配置
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        // 启动消费者线程处理编码输出
        val trackIndex = Ref.IntRef()
        // -1 marks that no track has been added yet. The drain task receives these shared holders,
        // and muxerStarted is read after the drain latch to decide whether stop is allowed.
        trackIndex.element = -1
        val muxerStarted = Ref.BooleanRef()
        val info = MediaCodec.BufferInfo()
        val endOfStream = AtomicBoolean(false)
        val drainFinished = CountDownLatch(1)

        // Output is drained on its own thread while this thread blocks in native rendering and
        // latch waits. drainFinished is the latch awaited once end of stream is set.
        val drainThread = Thread(
            EncoderDrainTask(
                encoder,
                info,
                trackIndex,
                muxer,
                muxerStarted,
                endOfStream,
                drainFinished
            )
        )
        drainThread.start()

        // 使用 native GL 渲染到 encoder surface
        val renderFinished = CountDownLatch(1)
        // A solid background forces mode 1; otherwise the value comes from the gif_background
        // preference, defaulting to 0.
        val bgMode = if (solidBackground) 1 else (context.getSharedPreferences(
            "app_runtime_Preferences",
            Context.MODE_PRIVATE
        ).getInt("gif_background", 0))
        val renderCallback: ProgressCallback
        // renderFinished is handed to the callback, and this method waits on it to learn that
        // native rendering is done.
        renderCallback = ProgressCallback(progressCallback, animationConfigs.size, renderFinished)

        val configArray: Array<BrushInfoConfig?> =
            animationConfigs.toTypedArray<BrushInfoConfig?>()
        DebugLogger.writeLog("Mp4FrameGenerator", "提交 native 渲染到编码器 Surface")
        // The surface is non-null here, because configSuccess is only set after createInputSurface
        // returns.
        NorteMexNative.glDrawDataListToSurface(surface, w, h, targetFps, bgMode, configArray, renderCallback)
        // Rendering gets 120 seconds. On timeout, end of stream is signalled and the drain thread
        // awaited, but the muxer is released without stop, so the output file is left unfinished.
        val renderComplete = renderFinished.await(120, TimeUnit.SECONDS)
        if (renderComplete) {
            // 发送EOS信号
            android.util.Log.d("Mp4FrameGenerator", "Native rendering complete, signaling EOS")
            DebugLogger.writeLog("Mp4FrameGenerator", "native 渲染完成，发送 EOS")
            // End of input must be signalled to the encoder before the flag is set and the drain
            // latch awaited. Otherwise the drain could wait for an end-of-stream buffer that never
            // comes.
            encoder.signalEndOfInputStream()
            endOfStream.set(true)

            // 等待消费者线程完成
            drainFinished.await()
            android.util.Log.d("Mp4FrameGenerator", "Drain thread finished")

            // 安全停止编码器
            try {
                // The encoder stops only after all output is drained. Its failure is logged so
                // that muxer and surface cleanup still run.
                encoder.stop()
            } catch (e: Exception) {
                android.util.Log.w("Mp4FrameGenerator", "Encoder stop failed: " + e.message)
            }
            encoder.release()

            // 安全停止混合器
            if (muxerStarted.element) {
                try {
                    muxer.stop()
                } catch (e: Exception) {
                    android.util.Log.w("Mp4FrameGenerator", "Muxer stop failed: " + e.message)
                }
            }
            muxer.release()

            surface?.release()
            android.util.Log.d("Mp4FrameGenerator", "MP4 generation complete: " + outputPath)
            // The logged size is read after muxer.release, so it reflects the finished MP4 before
            // any trailer is added.
            DebugLogger.writeLog("Mp4FrameGenerator", "MP4 编码完成: $outputPath 大小=${File(outputPath).length()}")

            // 追加vivo trailer
            if (appendTrailer) {
                appendVivoTrailer(outputPath)
                android.util.Log.d(
                    "Mp4FrameGenerator",
                    "Vivo trailer appended to MP4: " + outputPath
                )
            }
        } else {
            DebugLogger.showLog("MP4", "native 渲染超时，中止 MP4 生成")
            // Each step in this path swallows its own exception so that the next cleanup step
            // still runs.
            try {
                encoder.signalEndOfInputStream()
            } catch (ignored: Throwable) {
            }
            endOfStream.set(true)
            drainFinished.await()
            try {
                encoder.stop()
            } catch (ignored: Throwable) {
            }
            encoder.release()
            muxer.release()
            surface?.release()
        }
    }

    /**
     * 追加vivo trailer
     */
    fun appendVivoTrailer(outputPath: String?) {
        try {
            // 从JPEG文件中提取实际的时间戳ID
            val jpegPath = outputPath!!.substringBeforeLast('.') + ".jpg"
            var timestampId = extractTimestampId(jpegPath)

            if (timestampId.isEmpty()) {
                android.util.Log.e("Mp4FrameGenerator", "无法从JPEG文件提取时间戳ID，使用新生成的")
                // 如果无法提取，生成新的
                val timestamp = System.currentTimeMillis()
                // The fallback id is 28 characters: 13 zero-padded digits of the current
                // millisecond time plus 15 zeros, the same length the trailer reserves for the id.
                timestampId = String.format(
                    "%013d",
                    timestamp
                ) + "0".repeat(
                    15
                )
            } else {
                android.util.Log.d(
                    "Mp4FrameGenerator",
                    "从JPEG文件提取到时间戳ID: " + timestampId
                )
            }

            val trailer = buildVivoTrailer(timestampId)
            // Opening in rw mode and seeking to the current length appends without touching the
            // MP4 data already written.
            RandomAccessFile(outputPath, "rw").use { raf ->
                raf.seek(raf.length())
                raf.write(trailer)
            }

            // 验证写入的trailer
            val verifyRaf = RandomAccessFile(outputPath, "r")
            val fileSize = verifyRaf.length()
            // Reads back the first 8 bytes of the trailer just written: the big-endian size and
            // the 4-character type.
            verifyRaf.seek(fileSize - 168)
            var bytes = ByteArray(8)
            verifyRaf.read(bytes)
            verifyRaf.close()
            val typeName = String(bytes, 4, 4, Charsets.UTF_8)
            android.util.Log.d(
                "Mp4FrameGenerator",
                "LIVE_PHOTO_DEBUG: Trailer验证 - 前4字节: " + (bytes[0].toInt() and 0xFF) + " " + (bytes[1].toInt() and 0xFF) + " " + (bytes[2].toInt() and 0xFF) + " " + (bytes[3].toInt() and 0xFF) + ", type='" + typeName + "'"
            )
            android.util.Log.d(
                "Mp4FrameGenerator",
                "Vivo trailer appended successfully, size=" + trailer.size
            )
        } catch (e: Exception) {
            // Every failure, including a missing JPEG, a bad path or an oversized trailer, ends
            // here and only logs, leaving the MP4 usable.
            android.util.Log.e(
                "Mp4FrameGenerator",
                "Failed to append Vivo trailer: " + e.message,
                e
            )
        }
    }

    /**
     * 构建vivo trailer
     */
    fun buildVivoTrailer(id: String?): ByteArray {
        /*
         * 结构（共168字节）：
         * - 4字节：trailer总大小（168）
         * - 4字节：'uuid'标识
         * - 16字节："vivoMediaExtInfo"
         * - 4字节："vivo"
         * - JSON数据 {"com.android.camera.livephoto":"时间戳ID","version":2014}
         * - 4字节：78
         * - 11字节：'cameralbum!'标记
         * - 4字节：47
         * - 时间戳ID字符串（28字节）
         * - 4字节：0xFF FF FF FF结尾标记
         * - 随机字节补齐到168字节
         */
        val buffer = ByteBuffer.allocate(168)

        // 1. Size (4 bytes)
        buffer.putInt(168)

        // 2. Type (4 bytes): "uuid"
        buffer.put("uuid".toByteArray(Charsets.UTF_8))

        // 3. Memo UUID (16 bytes) - 16字节
        val memoJson = "vivoMediaExtInfo"
        // The first four fields fill 4+4+16+4 = 28 bytes.
        buffer.put(memoJson.toByteArray(Charsets.UTF_8))

        // 4. Vendor UUID (4 bytes) - 4字节
        val vendorUuid = "vivo"
        buffer.put(vendorUuid.toByteArray(Charsets.UTF_8))

        // 5. JSON Data - 使用传入的时间戳ID
        val jsonData =
            "{\"com.android.camera.livephoto\":\"" + id + "\",\"version\":2014}"
        // With a 28-digit id the JSON is exactly 78 bytes (33 before the id, 28 for the id, 17
        // after), matching the 78 that extractTimestampId reads back.
        val jsonBytes = jsonData.toByteArray(Charsets.UTF_8)
        buffer.put(jsonBytes)

        // 6. 内容大小 (4 bytes): 78
        buffer.putInt(78)

        // 7. Content marker (11 bytes): "cameralbum!"
        buffer.put("cameralbum!".toByteArray(Charsets.UTF_8))

        // 8. Content size (4 bytes): 47
        buffer.putInt(47)

        // 9. Content (28 bytes): 时间戳ID
        val fixedLength28 =
            id!!.padEnd(28, '\u0000')
        buffer.put(fixedLength28.toByteArray(Charsets.UTF_8))

        // 10. End marker (4 bytes): 0xFF FF FF FF
        buffer.putInt(-1) // 0xFFFFFFFF

        // 11. Padding: 随机字节补齐到168字节
        val random = Random()
        // With a 28-character id, fields 1 to 10 use 28+78+51 = 157 bytes, leaving 11 random
        // bytes. A longer id would overrun the 168-byte buffer and throw BufferOverflowException.
        while (buffer.position() < 168) {
            buffer.put((random.nextInt(256) and 0xFF).toByte())
        }

        // ByteBuffer writes ints big-endian by default, so the size field is stored as 00 00 00
        // A8.
        return buffer.array()
    }

    /**
     * 从JPEG文件中提取时间戳ID（用于保持一致性）
     *
     * @param jpegPath JPEG文件路径
     * @return 时间戳ID，如果提取失败返回空字符串
     */
    fun extractTimestampId(jpegPath: String?): String {
        // Every failure path returns an empty string, and appendVivoTrailer treats that as the
        // signal to generate a new id.
        try {
            val jpegFile = File(jpegPath)
            if (!jpegFile.exists()) {
                android.util.Log.e("Mp4FrameGenerator", "JPEG文件不存在: " + jpegPath)
                return ""
            }

            val jpegRaf = RandomAccessFile(jpegFile, "r")
            val jpegSize = jpegRaf.length()

            // 从JPEG文件末尾读取JSON数据（最后200字节应该包含vivo标记）
            if (jpegSize < 200) {
                jpegRaf.close()
                return ""
            }

            // Only the last 200 bytes are inspected. A 168-byte trailer at the end of the file
            // fits inside that window with room to spare.
            jpegRaf.seek(jpegSize - 200)
            val jpegData = ByteArray(200)
            jpegRaf.read(jpegData)
            jpegRaf.close()

            // 从后向前查找 "vivo" 标记
            var jsonStartPos = -1
            // The scan starts at size-4 so that i+3 stays in bounds. Scanning backwards finds the
            // last "vivo", which is the one at trailer offset 24 rather than the one inside
            // vivoMediaExtInfo. For a trailer at the file's end, that is buffer index 56.
            for (i in jpegData.size - 4 downTo 0) {
                if (jpegData[i] == 'v'.code.toByte() && jpegData[i + 1] == 'i'.code.toByte() && jpegData[i + 2] == 'v'
                        .code.toByte() && jpegData[i + 3] == 'o'.code.toByte()
                ) {
                    // 找到vivo
                    jsonStartPos = i
                    break
                }
            }

            if (jsonStartPos == -1) {
                android.util.Log.e("Mp4FrameGenerator", "未在JPEG文件中找到vivo标记")
                return ""
            }

            // JSON数据应该在vivo之后
            var jsonPos = jsonStartPos + 4  // 跳过"vivo"

            // 读取JSON内容（应该是78字节）
            val jsonEnd = jsonPos + 78
            // From index 56, the JSON spans 60 to 138, well inside the 200-byte buffer.
            if (jsonEnd > jpegData.size) {
                android.util.Log.e("Mp4FrameGenerator", "JSON数据超出缓冲区范围")
                return ""
            }

            val jsonData = String(jpegData, jsonPos, 78, Charsets.UTF_8)
            // Trims NUL characters from both ends of the 78-byte window before matching.
            val cleanedJson = jsonData.trim('\u0000')

            // 提取时间戳ID（在 "com.android.camera.livephoto":" 之后）
            val pattern = "\"com\\.android\\.camera\\.livephoto\":\"(\\d+)\""
            // Only a digits-only id after the livephoto key is accepted. Any other value falls
            // through to the empty return.
            val p = Pattern.compile(pattern)
            val m = p.matcher(cleanedJson)

            if (m.find()) {
                val id = m.group(1)
                android.util.Log.d(
                    "Mp4FrameGenerator",
                    "从JPEG提取到时间戳ID: " + id + " (长度: " + id.length + ")"
                )
                return id
            }

            android.util.Log.e("Mp4FrameGenerator", "未在JSON中找到时间戳ID")
            return ""
        } catch (e: Exception) {
            android.util.Log.e("Mp4FrameGenerator", "提取时间戳ID失败: " + e.message, e)
            return ""
        }
    }
}
