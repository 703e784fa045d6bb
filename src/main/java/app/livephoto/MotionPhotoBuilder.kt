/*
 * Builds a single-file motion photo from RGBA frames supplied by a callback. The last frame
 * becomes the still JPEG, and the frames are encoded to an H.264 MP4 through MediaCodec and
 * MediaMuxer. The MP4 is then embedded into the JPEG. runBuild fixes the order of work: validate,
 * write the JPEG, encode the video, optionally append trailers, embed, then delete the standalone
 * MP4 when isVivo is false. flattenAlpha composites every frame onto white before both the JPEG
 * and the video encoding, and detectVendor picks the output branch. The object also holds
 * unrelated helpers for sticker-folder retention, a sequence iterator and a closed-form integral.
 */
package app.livephoto

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import app.core.CameraAlbumKeys
import app.core.DebugLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

object MotionPhotoBuilder {

    /**
     * Returns true only when the MP4 was embedded into the JPEG at jpegPath. getFrame(i) must
     * supply row-major RGBA, 4 bytes per pixel, for every index 0 until frameCount.
     */
    fun buildMotionPhoto(
        frameCount: Int,
        frameWidth: Int,
        frameHeight: Int,
        frameRate: Int,
        jpegPath: String,
        getFrame: (Int) -> ByteArray?,
    ): Boolean {
        return try {
            MotionPhotoRequest(frameCount, frameWidth, frameHeight, frameRate, jpegPath)
                .runBuild(getFrame)
        } catch (t: Throwable) {
            // Any throwable from validation, encoding or file I/O is logged here, so failures
            // reach the caller only as a false result.
            DebugLogger.logException("MotionPhotoBuilder", "", t)
            false
        }
    }

    /**
     * Immutable bundle of the caller's parameters; runBuild derives the even-sized dimensions and
     * the clamped frame rate from it and drives every step.
     */
    private data class MotionPhotoRequest(
        val frameCount: Int,
        val frameWidth: Int,
        val frameHeight: Int,
        val frameRate: Int,
        val outputJpegPath: String,
    ) {
        /**
         * Companion video path: the JPEG path with everything from its last dot removed; a path
         * without a dot is used whole.
         */
        val mp4Path: String = outputJpegPath.substringBeforeLast('.') + ""

        fun runBuild(getFrame: (Int) -> ByteArray?): Boolean {
            // At least one frame and at least 16 pixels per side are required; encodeMp4 repeats
            // the same check.
            if (frameCount <= 0 || frameWidth < 16 || frameHeight < 16) {
                DebugLogger.writeLog("MotionPhotoBuilder", "构建输入无效: frames=$frameCount $frameWidth" + "" + frameHeight)
                return false
            }

            // Masking with 0x7ffe clears the lowest bit and keeps 15 bits, so an odd size drops by
            // one (1081 becomes 1080), as 4:2:0 chroma needs even dimensions.
            val w = frameWidth and 0x7ffe
            val h = frameHeight and 0x7ffe
            // Clamped into 1..60, so 0 becomes 1 and 120 becomes 60; encodeMp4's fallback to 25 is
            // therefore never reached from here.
            val fps = frameRate.coerceIn(1, 60)
            val mp4Final = mp4Path

            // 步骤1：取末帧（RGBA）解码为 Bitmap，压缩为 JPEG 字节数组
            val lastRgba = getFrame(frameCount - 1)
            // The still image is the last frame; a missing frame, or one shorter than w*h*4 bytes,
            // aborts before any file is written.
            if (lastRgba == null) {
                DebugLogger.writeLog("MotionPhotoBuilder", "")
                return false
            }
            if (lastRgba.size < w * h * 4) {
                DebugLogger.writeLog("MotionPhotoBuilder", "")
                return false
            }

            // Alpha 合成到白底：RGBA → RGB
            val premultipliedRgb = flattenAlpha(lastRgba)
            // 由合成结果构造 Bitmap，用于 JPEG 编码
            val bmpPixels = IntArray(w * h)
            // Packs each flattened pixel into an opaque ARGB int; alpha is forced to 0xFF because
            // the pixels were already blended onto white.
            val sw2 = w
            for (y in 0 until h) { for (x in 0 until sw2) {
                val s = (y * w + x) * 4
                bmpPixels[y * sw2 + x] = (0xFF shl 24) or ((premultipliedRgb[s].toInt() and 0xFF) shl 16) or ((premultipliedRgb[s + 1].toInt() and 0xFF) shl 8) or (premultipliedRgb[s + 2].toInt() and 0xFF)
            }}
            val bmp = Bitmap.createBitmap(bmpPixels, w, h, Bitmap.Config.ARGB_8888)
            val jpegBuf = ByteArrayOutputStream()
            // Quality 92; the bitmap is recycled right after compression because only the encoded
            // bytes are kept.
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, jpegBuf)
            bmp.recycle()
            val jpegBytes = jpegBuf.toByteArray()
            // An empty compression result fails the build before the output file is touched.
            if (jpegBytes.isEmpty()) {
                DebugLogger.writeLog("MotionPhotoBuilder", "构建失败: JPEG 压缩输出为空")
                return false
            }

            // When isVivo is set, writeJpeg writes the JPEG followed by a metadata trailer;
            // otherwise the bare JPEG overwrites the file.
            val vendor = detectVendor()
            val isVivo = vendor == "vivo"
            if (isVivo) {
                writeJpeg(outputJpegPath, jpegBytes)
            } else {
                FileOutputStream(outputJpegPath).use { fos -> fos.write(jpegBytes) }
            }
            DebugLogger.writeLog("MotionPhotoBuilder", "writeJpeg: JPEG=${jpegBytes.size}B vendor=$vendor")

            // 步骤2：编码 MP4（逐帧取 RGBA 并合成到白底）
            if (!encodeMp4(frameCount, w, h, fps, mp4Final) { index ->
                    getFrame(index)?.takeIf { it.size >= w * h * 4 }?.let { flattenAlpha(it) }
                }) {
                // Every frame handed to encodeMp4 is flattened first; a frame shorter than w*h*4
                // becomes null, which encodeMp4 treats as failure, and the JPEG written above
                // stays in place.
                DebugLogger.writeLog("MotionPhotoBuilder", "")
                return false
            }

            if (isVivo) {
                // The MP4 trailer is best effort: a failure is only logged and the build still
                // goes on to embedding.
                try {
                    LivePhotoMp4Writer.appendVivoTrailer(mp4Final)
                } catch (t: Throwable) {
                    DebugLogger.logException("MotionPhotoBuilder", "", t)
                }
            }

            // 步骤3：把 MP4 嵌入 JPEG
            val mp4Duration = (frameCount * 1_000_000L / fps.toLong())
            // mp4Duration is in microseconds, frameCount*1,000,000/fps; for example, 45 frames at
            // 15 fps give 3,000,000. Embedding runs only if the MP4 file is non-empty, otherwise
            // the result is false.
            val embedOk = if (File(mp4Final).length() > 0) {
                livephoto.MotionPhotoEmbedder.embedVideo(outputJpegPath, mp4Final, mp4Duration, isVivo, 8)
            } else false

            // 非 vivo：嵌入成功后删除独立的 MP4 文件；对特定厂商先在 JPEG 末尾追加尾部块
            if (embedOk && !isVivo) {
                if (vendor == "") {
                    // The block takes milliseconds, so 3,000,000 µs becomes 3000, and it is
                    // appended after the embedded video by opening the JPEG in append mode.
                    val footer = buildTrailerBlock(mp4Duration / 1000)
                    FileOutputStream(outputJpegPath, true).use { fos -> fos.write(footer) }
                    DebugLogger.writeLog("MotionPhotoBuilder", "")
                }
                // Once the video lives inside the JPEG the standalone MP4 is removed; when isVivo
                // is set it stays beside the JPEG.
                val deleted = File(mp4Final).delete()
                DebugLogger.writeLog("MotionPhotoBuilder", "$vendor 单文件化: 删除配对 MP4=$deleted")
            }

            DebugLogger.writeLog("MotionPhotoBuilder", "" + File(outputJpegPath).length() + "" + File(mp4Final).length() + "" + embedOk)
            // The result reflects only embedding; a failed MP4 delete does not change it.
            return embedOk
        }
    }

    /**
     * (2..36).last is 36, so 10 > 36 is false and this method always returns without throwing.
     */
    fun checkDecimalRadix() {
        if (10 > (2..36).last) {
            throw IllegalArgumentException("radix 10 was not in valid range ${2..36}")
        }
    }

    /**
     * Alpha 合成到白色背景：RGBA → RGB，输出 alpha 置为 255
     * 白色背景下化简：RGB_out = 255 - (A/255)*(255-RGB_in)
     */
    fun flattenAlpha(rgba: ByteArray): ByteArray {
        // The output has the input's length and keeps the 4-byte RGBA layout, so callers index it
        // exactly like the source.
        val out = ByteArray(rgba.size)
        var i = 0
        while (i < rgba.size) {
            val a = rgba[i + 3].toInt() and 0xFF
            // A fully transparent pixel becomes pure white and a fully opaque one is copied,
            // skipping the integer blend.
            when (a) {
                0 -> { out[i] = 0xFF.toByte(); out[i + 1] = 0xFF.toByte(); out[i + 2] = 0xFF.toByte() }
                255 -> { out[i] = rgba[i]; out[i + 1] = rgba[i + 1]; out[i + 2] = rgba[i + 2] }
                else -> {
                    // bg reduces to 255 - a, the white share. For example, channel 100 with a=128
                    // gives 100*128/255 = 50, plus 127, which is 177, close to the exact 177.2.
                    val bg = 255 - (255 * a / 255)
                    out[i] = ((rgba[i].toInt() and 0xFF) * a / 255 + bg).coerceIn(0, 255).toByte()
                    out[i + 1] = ((rgba[i + 1].toInt() and 0xFF) * a / 255 + bg).coerceIn(0, 255).toByte()
                    out[i + 2] = ((rgba[i + 2].toInt() and 0xFF) * a / 255 + bg).coerceIn(0, 255).toByte()
                }
            }
            out[i + 3] = 0xFF.toByte()
            i += 4
        }
        return out
    }

    /**
     * Encodes frames 0 until frameCount, pulled one at a time from getFrame, into an H.264 track
     * at outputPath. It returns true only when end of stream arrives within the time limit and the
     * file is non-empty.
     */
    fun encodeMp4(
        frameCount: Int, w: Int, h: Int, fps: Int,
        outputPath: String, getFrame: (Int) -> ByteArray?,
    ): Boolean {
        if (frameCount <= 0 || w < 16 || h < 16) {
            DebugLogger.writeLog("Mp4SoftwareEncoder", "" + frameCount + " " + w + "" + h)
            return false
        }
        val frameWidth = w and 0x7ffe
        val frameHeight = h and 0x7ffe
        // A frame rate outside 1..60 falls back to 25.
        val fps = if (fps in 1..60) fps else 25

        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        return try {
            // --- 配置编码器 ---
            encoder = MediaCodec.createEncoderByType("video/avc")
            // The encoder's own list of supported color formats decides between writing NV12 bytes
            // into the input ByteBuffer and writing planes through the Image API.
            val caps = encoder.codecInfo.getCapabilitiesForType("video/avc")
            var colorFmt = 21 // YUV420SemiPlanar
            var useImage = false
            // 不支持 21 而支持 flexible YUV（2135033992）时，改用 getInputImage 按平面写入
            if (!caps.colorFormats.contains(21) && caps.colorFormats.contains(2135033992)) {
                colorFmt = 2135033992; useImage = true
            }
            // Four times the pixel rate, capped at 10,000,000; for example, 640x480 at 30 fps
            // gives 36,864,000, so the cap applies.
            val bitrate = minOf(frameWidth * frameHeight * fps * 4, 10_000_000)
            val encFmt = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFmt)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            // configure must precede start; the muxer track is added later, once the encoder
            // reports its output format.
            encoder.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            DebugLogger.writeLog("Mp4SoftwareEncoder", "编码器已启动 $frameWidth" + "" + frameHeight + " fps=$fps format=$colorFmt" + "" + frameCount)

            // --- 配置 MediaMuxer ---
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val activeMuxer: MediaMuxer = muxer
            var muxerStarted = false
            var muxerTrack = -1
            val bufferInfo = MediaCodec.BufferInfo()
            val halfW = frameWidth
            val halfH = frameHeight
            var frameIdx = 0
            var inputDone = false
            // One 4:2:0 frame holds a full Y plane plus half as many chroma bytes; for example,
            // 1080x1920 gives 3,110,400. This length is declared for every queued input buffer.
            val yuvSize = halfW * halfH * 3 / 2
            val activeEncoder: MediaCodec = encoder
            // The whole encode loop is bounded to 120 seconds of wall time.
            val encDeadline = System.currentTimeMillis() + 120_000L

            // Writes packed NV12: a Y plane of frameWidth*frameHeight bytes, then interleaved U,V
            // pairs, one pair per 2x2 block, sampled from the block's top-left pixel.
            fun convertRgbaToNv12(rgbaData: ByteArray, outBuf: ByteBuffer) {
                var idx = 0
                for (y in 0 until frameHeight) {
                    for (x in 0 until frameWidth) {
                        val s = (y * frameWidth + x) * 4
                        val r = rgbaData[s].toInt() and 0xFF
                        val g = rgbaData[s + 1].toInt() and 0xFF
                        val b = rgbaData[s + 2].toInt() and 0xFF
                        // Integer BT.601 limited-range luma; white gives (56100+128)>>8 = 219,
                        // plus 16 = 235.
                        outBuf.put(idx, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte())
                        idx++
                    }
                }
                var uvIdx = halfW * halfH
                for (y in 0 until halfH - 1 step 2) {
                    for (x in 0 until halfW - 1 step 2) {
                        val s = (y * frameWidth + x) * 4
                        val r = rgbaData[s].toInt() and 0xFF
                        val g = rgbaData[s + 1].toInt() and 0xFF
                        val b = rgbaData[s + 2].toInt() and 0xFF
                        // Chroma is centred on 128, so any grey input, white included, yields U =
                        // V = 128.
                        outBuf.put(uvIdx, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte())
                        outBuf.put(uvIdx + 1, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte())
                        uvIdx += 2
                    }
                }
            }

            // Writes through the codec's Image planes using each plane's row and pixel stride, so
            // the layout follows whatever the codec chose.
            fun writeYuvPlanes(rgbaData: ByteArray, image: Image) {
                val planes = image.planes
                val yPlane = planes[0]
                val uPlane = planes[1]
                val vPlane = planes[2]
                val yBuf = yPlane.buffer
                val uBuf = uPlane.buffer
                val vBuf = vPlane.buffer
                val yRowStride = yPlane.rowStride
                val yPxStride = yPlane.pixelStride
                val uRowStride = uPlane.rowStride
                val uPxStride = uPlane.pixelStride
                for (y in 0 until frameHeight) {
                    for (x in 0 until frameWidth) {
                        val s = (y * frameWidth + x) * 4
                        val r = rgbaData[s].toInt() and 0xFF
                        val g = rgbaData[s + 1].toInt() and 0xFF
                        val b = rgbaData[s + 2].toInt() and 0xFF
                        yBuf.put(y * yRowStride + x * yPxStride, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte())
                        if (y and 1 == 0 && x and 1 == 0) {
                            // U and V share one offset built from the U plane's strides, so the V
                            // plane is expected to use the same strides.
                            val offset = (y / 2) * uRowStride + (x / 2) * uPxStride
                            uBuf.put(offset, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte())
                            vBuf.put(offset, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte())
                        }
                    }
                }
            }

            while (System.currentTimeMillis() <= encDeadline) {
                // 输入帧
                if (!inputDone) {
                    // Input and output are polled alternately with 10 ms timeouts in one loop, so
                    // neither side blocks the other.
                    val inputIdx = activeEncoder.dequeueInputBuffer(10_000L)
                    if (inputIdx >= 0) {
                        val inputBuf = activeEncoder.getInputBuffer(inputIdx)!!
                        val rawFrame = getFrame(frameIdx)
                        // A missing or short frame ends the encode at once; codec and muxer are
                        // released here before returning false.
                        if (rawFrame == null || rawFrame.size < frameWidth * frameHeight * 4) {
                            DebugLogger.writeLog("Mp4SoftwareEncoder", "" + frameIdx + "")
                            activeEncoder.release(); activeMuxer.release()
                            return false
                        }
                        // RGBA → YUV 转换
                        if (useImage) {
                            val image = activeEncoder.getInputImage(inputIdx)
                            if (image != null) {
                                writeYuvPlanes(rawFrame, image)
                            } else {
                                convertRgbaToNv12(rawFrame, inputBuf)
                            }
                        } else {
                            convertRgbaToNv12(rawFrame, inputBuf)
                        }
                        // Presentation time in microseconds; for example, frame 3 at 30 fps is
                        // 100,000.
                        val pts = (frameIdx).toLong() * 1_000_000L / fps
                        // The last frame carries the end-of-stream flag together with its data, so
                        // no separate empty buffer is queued.
                        val isEos = frameIdx == frameCount - 1
                        activeEncoder.queueInputBuffer(inputIdx, 0, yuvSize, pts,
                            if (isEos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        frameIdx++
                        if (isEos) inputDone = true
                    }
                }
                // 输出编码数据
                val outputIdx = activeEncoder.dequeueOutputBuffer(bufferInfo, 10_000L)
                // The muxer can start only after a track is added, and the track needs this format
                // from the encoder.
                if (outputIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxerTrack = activeMuxer.addTrack(activeEncoder.outputFormat)
                    activeMuxer.start()
                    muxerStarted = true
                    DebugLogger.writeLog("Mp4SoftwareEncoder", "Muxer 已启动 track=$muxerTrack")
                } else if (outputIdx >= 0) {
                    val encodedBuf = activeEncoder.getOutputBuffer(outputIdx)
                    // Buffers that arrive before the muxer starts, or that have zero size, are
                    // released without being written; position and limit cut the buffer to the
                    // range given in bufferInfo.
                    if (encodedBuf != null && muxerStarted && bufferInfo.size > 0) {
                        encodedBuf.position(bufferInfo.offset)
                        encodedBuf.limit(bufferInfo.offset + bufferInfo.size)
                        activeMuxer.writeSampleData(muxerTrack, encodedBuf, bufferInfo)
                    }
                    activeEncoder.releaseOutputBuffer(outputIdx, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        DebugLogger.writeLog("Mp4SoftwareEncoder", "收到 EOS，编码结束")
                        // Nulling encoder and muxer after release keeps the catch block from
                        // releasing them a second time.
                        activeEncoder.stop(); activeEncoder.release(); encoder = null
                        if (muxerStarted) { activeMuxer.stop() }
                        activeMuxer.release(); muxer = null
                        val outSize = File(outputPath).length()
                        DebugLogger.writeLog("Mp4SoftwareEncoder", "" + outputPath + "" + outSize)
                        return outSize > 0
                    }
                }
            }
            // Reached when 120 seconds pass without end of stream.
            DebugLogger.writeLog("Mp4SoftwareEncoder", "编码超时中止")
            false
        } catch (t: Throwable) {
            DebugLogger.logException("Mp4SoftwareEncoder", "", t)
            // Each release has its own try, so a failure releasing the encoder still lets the
            // muxer be released.
            try { encoder?.release(); } catch (_: Throwable) { }
            try { muxer?.release(); } catch (_: Throwable) { }
            false
        }
    }

    /**
     * Wraps the standard iterator builder: block runs lazily, suspending at each yield until the
     * next element is requested.
     */
    fun <T> buildIterator(block: suspend SequenceScope<T>.() -> Unit): Iterator<T> = iterator(block)

    // ∫₀ᵗ √(a·x² + b·x + c) dx 的解析式；a 过小时返回 0
    fun integrateSqrtQuadratic(t: Double, a: Double, b: Double, c: Double): Double {
        // Below a small positive threshold for a, the result is 0; the formula divides by a^1.5.
        if (a < 9.999999747378752E-6) {
            return 0.0
        }
        val root = Math.sqrt((a * t + b) * t + c)
        val two = 2.0
        val twoAT = two * a * t
        // Standard antiderivative: ((2at+b)·root − b·√c)/(4a), which is linearPart/(4a), plus
        // (4ac−b²)/(8a^1.5) times the log difference; 0.0001 keeps the logarithms off zero. For
        // a=1, b=0, c=0, t=2: root=2, linearPart=8, the log term is scaled by 0, and the result is
        // 2·8/8 = 2.
        val linearPart = (root - Math.sqrt(c)) * b + twoAT * root
        val twoSqrtA = Math.sqrt(a) * two
        return ((Math.log(Math.abs(Math.sqrt(c) * twoSqrtA + b + 0.0001))
                - Math.log(Math.abs(Math.sqrt(a) * two * root + (b + twoAT)) + 0.0001)) * (b * b - 4 * a * c)
                + Math.sqrt(a) * two * linearPart) / (Math.pow(a, 1.5) * 8)
    }

    /**
     * Tests the lowercased manufacturer against substrings in order, so the first branch wins over
     * the later group of four substrings.
     */
    fun detectVendor(): String {
        val mfr = Build.MANUFACTURER.lowercase()
        return when {
            mfr.contains("vivo") -> "vivo"
            mfr.contains("oppo") || mfr.contains("oneplus") || mfr.contains("realme") || mfr.contains("oplus") -> "oppo"
            mfr.contains("") || mfr.contains("honor") -> ""
            else -> "other"
        }
    }

    /**
     * Rewrites the file as jpegData plus a trailer. An existing trailer, found by scanning the
     * last 512 bytes backwards for a four-byte ASCII marker, is reused; otherwise a new 144-byte
     * one is built.
     */
    fun writeJpeg(path: String, jpegData: ByteArray) {
        // vivo: 尾部写入 VIVO metadata 块；已有尾部则沿用，否则新建
        val jpegFile = File(path)
        val existing = if (jpegFile.exists()) jpegFile.readBytes() else byteArrayOf()
        var vivoTrailer = byteArrayOf()
        if (existing.size >= 4) {
            val searchStart = maxOf(0, existing.size - 512)
            // For example, a 1000-byte file is scanned from index 996 down to 488, and the match
            // nearest the end wins.
            for (i in existing.size - 4 downTo searchStart) {
                if (existing[i] == 'v'.code.toByte() && existing[i + 1] == 'i'.code.toByte()
                    && existing[i + 2] == 'v'.code.toByte() && existing[i + 3] == 'o'.code.toByte()) {
                    vivoTrailer = existing.copyOfRange(i, existing.size)
                    break
                }
            }
        }
        if (vivoTrailer.isEmpty()) {
            // A stem of exactly 13 digits is reused as the timestamp; any other stem falls back to
            // the formatted current time.
            val fileName = File(path).nameWithoutExtension.let { if (it.length == 13 && it.all { c -> c.isDigit() }) it else "" }
            val timestamp = fileName.ifEmpty { String.format("", System.currentTimeMillis()) }
            // Fifteen '0' characters are appended, so a 13-digit stem yields a 28-character name.
            val videoName = timestamp + "0".repeat(15)
            try {
                val obj = JSONObject()
                obj.put("com.android.camera.livephoto", videoName)
                obj.put("version", 2014)
                val jsonBytes = obj.toString().toByteArray(java.nio.charset.Charset.forName("US-ASCII"))
                val namePrefix = "/$videoName"
                val namePrefixBytes = namePrefix.toByteArray(java.nio.charset.Charset.forName("US-ASCII"))
                // VIVO trailer（144 字节）
                vivoTrailer = ByteArray(144)
                var pos = 0
                System.arraycopy(CameraAlbumKeys.KEY_VIVO, 0, vivoTrailer, pos, CameraAlbumKeys.KEY_VIVO.size)
                pos += CameraAlbumKeys.KEY_VIVO.size
                // JSON 部分
                System.arraycopy(jsonBytes, 0, vivoTrailer, pos, jsonBytes.size)
                pos += jsonBytes.size
                System.arraycopy(CameraAlbumKeys.FIRST_BYTES, 0, vivoTrailer, pos, CameraAlbumKeys.FIRST_BYTES.size)
                pos += CameraAlbumKeys.FIRST_BYTES.size
                System.arraycopy(CameraAlbumKeys.KEY_CAMERA_ALBUM, 0, vivoTrailer, pos, CameraAlbumKeys.KEY_CAMERA_ALBUM.size)
                pos += CameraAlbumKeys.KEY_CAMERA_ALBUM.size
                System.arraycopy(CameraAlbumKeys.SECOND_BYTES, 0, vivoTrailer, pos, CameraAlbumKeys.SECOND_BYTES.size)
                pos += CameraAlbumKeys.SECOND_BYTES.size
                // 文件名（带前缀 /）
                System.arraycopy(namePrefixBytes, 0, vivoTrailer, pos, namePrefixBytes.size)
                pos += namePrefixBytes.size
                System.arraycopy(CameraAlbumKeys.ALL_FF_BYTES, 0, vivoTrailer, pos, CameraAlbumKeys.ALL_FF_BYTES.size)
                pos += CameraAlbumKeys.ALL_FF_BYTES.size
                // 随机填充到144字节
                while (pos < vivoTrailer.size) {
                    vivoTrailer[pos++] = (Math.random() * 256).toInt().toByte()
                }
            } catch (e: Exception) {
                throw RuntimeException("Failed to create trailer", e)
            }
        }

        // Opening the stream truncates the file, which is why any reusable trailer was read before
        // this point.
        FileOutputStream(jpegFile).use { fos ->
            fos.write(jpegData)
            fos.write(vivoTrailer)
        }
        DebugLogger.writeLog("MotionPhotoBuilder", "writeJpeg: JPEG=${jpegData.size}B trailer=${vivoTrailer.size}")
    }

    /**
     * At most this many sibling folders with meta.json are kept, and a folder without meta.json is
     * removed after one hour.
     */
    private const val RETAIN_COUNT = 8
    private const val RETAIN_MAX_AGE_MS = 3600_000L

    @JvmStatic
    fun saveStickerMeta(outputDir: File, title: String, stickerFiles: List<String>) {
        // 写入 meta.json
        val meta = JSONObject()
        meta.put("mode", "stickers")
        meta.put("title", title)
        // A numeric folder name becomes createdAt; any other name falls back to the current time.
        meta.put("createdAt", outputDir.name.toLongOrNull() ?: System.currentTimeMillis())
        meta.put("files", JSONArray(stickerFiles.toList()))
        File(outputDir, "meta.json").writeText(meta.toString())

        // 同级目录自动保留策略
        val parentDir = outputDir.parentFile ?: return
        // The listing is taken once; the later filter rechecks meta.json, so folders removed in
        // the age pass never reach the count pass, and outputDir, which now has meta.json, takes
        // part in the count.
        val dirs = parentDir.listFiles()?.filter { it.isDirectory } ?: return
        dirs.filter { !File(it, "meta.json").exists() && System.currentTimeMillis() - it.lastModified() > RETAIN_MAX_AGE_MS }
            .forEach { it.deleteRecursively() }
        val active = dirs.filter { File(it, "meta.json").exists() }.sortedWith(FileOrderComparator(1))
        // Only the first RETAIN_COUNT folders in comparator order survive; with 11 folders, the
        // last 3 are deleted.
        val toDelete = if (active.size > RETAIN_COUNT) active.drop(RETAIN_COUNT) else emptyList()
        toDelete.forEach { it.deleteRecursively() }
    }

    // 由时长（毫秒）与当前时间生成追加到 JPEG 末尾的文本尾部块
    fun buildTrailerBlock(durationMs: Long): ByteArray {
        // Taking modulo 100,000,000 keeps only the last eight decimal digits of the clock.
        val stamp = String.format("", System.currentTimeMillis() % 100000000)
        val durationField = "0:$durationMs".trim()
        val tagField = "LIVE_$stamp".trim()
        // Twelve spaces, then "0:" with the duration, then "LIVE_" with the stamp, with no
        // separators, encoded as UTF-8; for example, 3000 ms gives the field "0:3000".
        val text = "" + " ".repeat(12) + durationField + tagField
        return text.toByteArray(Charsets.UTF_8)
    }
}
