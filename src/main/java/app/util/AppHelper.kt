/*
 * Gathers app-wide helpers into the companion of an abstract class, so callers use them without an
 * instance. Three volatile ad flags are set by applyAdSwitches, mirrored into SharedPreferences,
 * and read back through bannerEnabled. GIF export runs from saveGif, which quantizes each frame
 * with toIndexedColors, LZW-encodes it with writeLzwData and writes little-endian fields through
 * writeShortLE. The rest are small device, cache, widget and floating-service helpers, range
 * checks, and coroutine starters. The coroutine starters reach internal stdlib and kotlinx types
 * such as Result.Failure and CompletedExceptionally through the file-level suppression.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brarorio.nortemex.R
import com.brarorio.nortemex.widget.board.BoardWidgetProvider
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.IncompleteStateBox
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.resumeCancellableWith
import app.reward.Entitlement

/**
 * The four abstract members take a Class or Field and have no bodies here; every concrete helper
 * lives in the companion below.
 */
abstract class AppHelper {
    abstract fun getConstructorOf(clazz: Class<*>): Constructor<*>
    abstract fun getFieldNames(clazz: Class<*>): Array<String>
    abstract fun isAvailable(clazz: Class<*>): Boolean
    abstract fun getFieldMethod(clazz: Class<*>, field: Field): Method

    companion object {
        @JvmField @Volatile var adSplashEnabled = false
        @JvmField @Volatile var adRewardedEnabled = false
        @JvmField @Volatile var adOtherEnabled = false

        /** Page banners follow the remote "other ads" switch. */
        val bannerEnabled: Boolean get() = adOtherEnabled

        @Throws(IOException::class)
        fun readAllBytes(stream: InputStream): ByteArray {
            // Starts at the larger of DEFAULT_BUFFER_SIZE and available(); available() is only a
            // hint, so when it is 0 the default size is used and the copy still reads to end of
            // stream.
            val buffer = ByteArrayOutputStream(max(DEFAULT_BUFFER_SIZE, stream.available()))
            stream.copyTo(buffer)
            return buffer.toByteArray()
        }

        /**
         * Unsynchronized cache; two first calls racing each other compute the same value from the
         * same input, so the later write is harmless.
         */
        @Volatile var cachedDeviceId: String? = null
        fun getDeviceId(): String {
            cachedDeviceId?.let { return it }
            // A missing application context (the !! throws) or a null ANDROID_ID both fall back to
            // "unknown", which is then hashed and cached like a real id.
            val androidId = try {
                android.provider.Settings.Secure.getString(
                    com.brarorio.nortemex.data.AppGlobals.app!!.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID) ?: "unknown"
            } catch (_: Throwable) { "unknown" }
            val md = java.security.MessageDigest.getInstance("SHA-256")
            val hashBytes = md.digest(androidId.toByteArray(Charsets.UTF_8))
            // SHA-256 gives 32 bytes, i.e. 64 hex chars; keeping 16 chars keeps the first 8 bytes
            // of the hash.
            val shortHash = hashBytes.joinToString("") { "%02x".format(it) }.substring(0, 16)
            cachedDeviceId = shortHash
            return shortHash
        }

        fun getFeedUrl(): String {
            // An empty language or any exception yields "en"; the value is appended to the query
            // without encoding.
            val lang = try { java.util.Locale.getDefault().language.ifEmpty { "en" } } catch (_: Throwable) { "en" }
            return com.brarorio.nortemex.BuildConfig.MP_COMMUNITY_BASE + "/h5/feed.html?mode=compact&lang=" + lang
        }

        /** 把广告开关值写进内存并存入 SharedPreferences，同时标记已有缓存。
         *  map: {"splash_enabled":true,...}，null/缺键 = false（= 不展示）。*/
        fun applyAdSwitches(map: org.json.JSONObject?) {
            // JSON keys lack the "ads_" prefix used for the stored preference keys; a null map or
            // a missing key gives false for each flag.
            adSplashEnabled =
                map?.optBoolean("splash_enabled", false) ?: false
            adRewardedEnabled =
                map?.optBoolean("rewarded_enabled", false) ?: false
            adOtherEnabled =
                map?.optBoolean("other_enabled", false) ?: false
            val app = com.brarorio.nortemex.data.AppGlobals.app
            // AppContext 可能尚未就绪 -> app==null，此时只改内存。
            if (app == null) {
                android.util.Log.w("AdSwitch", "AppContext 尚未就绪，本次广告开关只改内存不落盘")
                return
            }
            // apply() queues the write asynchronously, so the in-memory flags are updated before
            // the file is.
            val prefs = app.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE)
            kotlin.with(prefs.edit()) {
                putBoolean("ads_splash_enabled", adSplashEnabled)
                putBoolean("ads_rewarded_enabled", adRewardedEnabled)
                putBoolean("ads_other_enabled", adOtherEnabled)
                putBoolean("ads_has_cache", true) // 标记已有缓存
                apply()
            }
        }

        /** 看板小部件刷新广播的 PendingIntent。 */
        /** Deletes cache files (app cache and external cache) that are more than a day old. */
        @JvmStatic
        fun cleanCacheDirs(context: Context) {
            // Cutoff is 24 h = 86,400,000 ms before now; only entries last modified earlier
            // qualify.
            val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            // externalCacheDir can be null, which listOfNotNull drops, so only the internal cache
            // is scanned then.
            for (dir in listOfNotNull(context.cacheDir, context.externalCacheDir)) {
                // Bottom-up order visits children before their directory; the root cache dir
                // itself is never deleted, a directory is removed only if it lists empty, and
                // failed deletes are ignored.
                dir.walkBottomUp().forEach { f ->
                    if (f != dir && f.lastModified() < cutoff && (f.isFile || f.list()?.isEmpty() == true)) f.delete()
                }
            }
        }

        /**
         * Request code 0 plus FLAG_UPDATE_CURRENT means every call returns the same PendingIntent
         * with its extras replaced; FLAG_IMMUTABLE stops receivers from changing the intent.
         */
        fun getBoardWidgetRefreshIntent(context: Context): PendingIntent {
            val intent = Intent(context, BoardWidgetProvider::class.java)
                .setAction("com.brarorio.nortemex.action.BOARD_WIDGET_REFRESH")
            return PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * 判断浮窗服务是否已经在运行。
         *
         */
        fun isFloatingServiceRunning(context: android.content.Context): Boolean {
            val am = context.getSystemService(
                android.content.Context.ACTIVITY_SERVICE
            ) as android.app.ActivityManager
            // getRunningServices is deprecated and since Android O returns only the caller's own
            // services, which is enough here because only this app's service class name is
            // compared.
            @Suppress("DEPRECATION")
            for (service in am.getRunningServices(Int.MAX_VALUE)) {
                if (com.brarorio.nortemex.floatview.FloatingWindowService
                        ::class.java.name == service.service.className) return true
            }
            return false
        }

        /**
         * 启动浮窗服务。[resultCode]/[data] 为截屏授权结果，有效时随 Intent 传给服务。
         */
        fun startFloatingService(
            activity: com.brarorio.nortemex.activity.NorteMexActivity,
            resultCode: Int,
            data: android.content.Intent?
        ) {
            val serviceIntent = android.content.Intent(
                activity,
                com.brarorio.nortemex.floatview.FloatingWindowService::class.java
            )
            // Projection extras are attached only for RESULT_OK with non-null data; otherwise the
            // service starts without them.
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                serviceIntent.putExtra("media_projection_result_code", resultCode)
                serviceIntent.putExtra("media_projection_data", data)
            }
            // From O on, startForegroundService requires the service to call startForeground
            // shortly after starting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                androidx.core.content.ContextCompat.startForegroundService(activity, serviceIntent)
            } else {
                activity.startService(serviceIntent)
            }
            // The toast appears as soon as the start is requested, not after the service is
            // confirmed running.
            android.widget.Toast.makeText(
                activity,
                R.string.floating_service_had_started,
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }

        fun toIndexedColors(bitmap: android.graphics.Bitmap): Pair<IntArray, ByteArray> {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

            // 固定 216 色 web-safe 调色板 + 40 级灰度 = 256
            val palette = IntArray(256)
            var idx = 0
            // Each channel takes six levels 0, 51, ..., 255, stored at r*36 + g*6 + b, filling
            // indices 0..215.
            for (r in 0..5) for (g in 0..5) for (b in 0..5)
                palette[idx++] = android.graphics.Color.rgb(r * 51, g * 51, b * 51)
            for (i in 0 until 40) {
                // Grays run from v=0 at i=0 to v=255 at i=39, filling indices 216..255 so the
                // table has exactly 256 entries.
                val v = 255 * i / 39
                palette[idx++] = android.graphics.Color.rgb(v, v, v)
            }

            val indexed = ByteArray(w * h)
            for (i in 0 until w * h) {
                val px = pixels[i]
                val r = android.graphics.Color.red(px)
                val g = android.graphics.Color.green(px)
                val b = android.graphics.Color.blue(px)
                // Rounds each channel to the nearest level: r=200 gives (1000+127)/255 = 4, i.e.
                // 204; r=255 gives 5.
                val ri = (r * 5 + 127) / 255   // 0..5
                val gi = (g * 5 + 127) / 255
                val bi = (b * 5 + 127) / 255
                // Indices above 127 become negative bytes; writeLzwData masks them back to 0..255.
                indexed[i] = (ri * 36 + gi * 6 + bi).toByte() // 调色板顺序：R在外层 → index = r*36 + g*6 + b
            }
            return Pair(palette, indexed)
        }

        fun saveGif(path: String, frames: java.util.ArrayList<android.graphics.Bitmap>, delays: IntArray, listener: (Int, Int) -> Any?): Boolean {
            // Returns false for no frames before any file is created.
            if (frames.isEmpty()) return false
            return try {
                java.io.FileOutputStream(path).use { fos ->
                    val w = frames[0].width
                    val h = frames[0].height

                    // GIF Header
                    fos.write("GIF89a".toByteArray())

                    // Logical Screen Descriptor
                    writeShortLE(fos, w)
                    writeShortLE(fos, h)
                    // With no global table, each frame carries its own 256-color local table
                    // below.
                    fos.write(0x00) // No Global Color Table
                    fos.write(0x00) // Background Color Index
                    fos.write(0x00) // Pixel Aspect Ratio

                    // NETSCAPE2.0 Application Extension (无限循环)
                    fos.write(0x21)
                    fos.write(0xFF)
                    fos.write(0x0B)
                    fos.write("NETSCAPE2.0".toByteArray())
                    fos.write(0x03)
                    fos.write(0x01)
                    writeShortLE(fos, 0) // Loop count = 0 (infinite)
                    fos.write(0x00)

                    for (fi in frames.indices) {
                        val frame = frames[fi]
                        // A frame without a matching delay entry gets 100 ms.
                        val delayMs = if (fi < delays.size) delays[fi] else 100
                        val (palette, indexed) = toIndexedColors(frame)
                        // GIF delays are in hundredths of a second, truncated: 55 ms becomes 5.
                        val delayCS = delayMs / 10

                        // Graphic Control Extension
                        fos.write(0x21)
                        fos.write(0xF9)
                        fos.write(0x04)
                        fos.write(0x00) // disposal: none, no transparency
                        writeShortLE(fos, delayCS)
                        fos.write(0x00) // transparent color index (unused)
                        fos.write(0x00) // terminator

                        // Image Descriptor
                        fos.write(0x2C)
                        writeShortLE(fos, 0) // left
                        writeShortLE(fos, 0) // top
                        writeShortLE(fos, frame.width)
                        writeShortLE(fos, frame.height)
                        // Local color table: 8-bit
                        fos.write(0x87) // 1 000 0111 : local color table, 2^(7+1)=256 colors

                        // Local Color Table (256 × 3 bytes)
                        for (c in palette) {
                            fos.write(android.graphics.Color.red(c))
                            fos.write(android.graphics.Color.green(c))
                            fos.write(android.graphics.Color.blue(c))
                        }

                        // LZW compressed image data
                        writeLzwData(fos, indexed)
                        // Called after each frame with (frames done, total), e.g. (1, 3) after the
                        // first of three.
                        listener.invoke(fi + 1, frames.size)
                    }

                    fos.write(0x3B) // GIF Trailer
                }
                true
            } catch (e: java.io.IOException) {
                false
            }
        }

        /**
         * Low byte first: 300 (0x012C) writes 0x2C then 0x01; bits above 16 are dropped.
         */
        fun writeShortLE(fos: java.io.FileOutputStream, value: Int) {
            fos.write(value and 0xFF)
            fos.write((value shr 8) and 0xFF)
        }

        fun writeLzwData(fos: java.io.FileOutputStream, data: ByteArray) {
            // 初始代码长度：256个根码 + clearCode + endCode = 258, minCodeSize=8时初始码长=9
            val minCodeSize = 8
            fos.write(minCodeSize)

            // LZW 编码缓冲区（收集所有压缩字节再按块写出）
            val buffer = ByteArray(data.size * 2 + 256)
            var bufPos = 0
            var bitBuffer = 0
            var bitCount = 0

            // Packs codes LSB-first as GIF requires: clear code 256 at 9 bits emits byte 0x00 and
            // leaves bitBuffer=1 with bitCount=1.
            fun packCode(code: Int, codeSize: Int) {
                bitBuffer = bitBuffer or (code shl bitCount)
                bitCount += codeSize
                while (bitCount >= 8) {
                    // 缓冲区已满时停止输出
                    if (bufPos >= buffer.size) break
                    buffer[bufPos++] = (bitBuffer and 0xFF).toByte()
                    bitBuffer = bitBuffer shr 8
                    bitCount -= 8
                }
            }

            val clearCode = 1 shl minCodeSize           // 256
            val eofCode = clearCode + 1                  // 257
            var nextCode = eofCode + 1                   // 258
            var codeSize = minCodeSize + 1               // 9
            // Maps (prefix code, next byte) to the code assigned to that string; codes stay below
            // 4096, so prefix shl 16 never collides with the byte in the low bits.
            val table = HashMap<Long, Int>(4096)

            // 输出 clearCode
            packCode(clearCode, codeSize)

            val compressed = if (data.isEmpty()) {
                // 空输入：直接结束
                packCode(eofCode, codeSize)
                if (bitCount > 0) buffer[bufPos++] = (bitBuffer and 0xFF).toByte()
                buffer.copyOf(bufPos)
            } else {
                var prefix = data[0].toInt() and 0xFF

                // Standard greedy LZW: keep extending the prefix while prefix+k is known; on a
                // miss, emit the prefix, record prefix+k as a new code, and restart from k.
                for (i in 1 until data.size) {
                    val k = data[i].toInt() and 0xFF
                    val key = (prefix.toLong() shl 16) or k.toLong()
                    val code = table[key]
                    if (code != null) {
                        prefix = code
                    } else {
                        packCode(prefix, codeSize)
                        if (nextCode < 4096) {    // GIF LZW 最大 12 位
                            table[key] = nextCode
                            nextCode++
                            if (nextCode > (1 shl codeSize) && codeSize < 12) {
                                codeSize++
                            }
                        } else {
                            // Table full at 4096 codes: a clear code is emitted at the current
                            // width, then the dictionary, next code and width reset to their start
                            // values.
                            packCode(clearCode, codeSize)
                            table.clear()
                            nextCode = eofCode + 1
                            codeSize = minCodeSize + 1
                        }
                        prefix = k
                    }
                }

                // 输出最后的前缀 + eofCode
                packCode(prefix, codeSize)
                packCode(eofCode, codeSize)
                // Flushes leftover bits, with the unused high bits of the final byte left zero.
                if (bitCount > 0) {
                    buffer[bufPos++] = (bitBuffer and 0xFF).toByte()
                }
                buffer.copyOf(bufPos)
            }

            // 写入子块：每块最多255字节
            var offset = 0
            // Data sub-blocks carry a length byte and at most 255 bytes each: 600 bytes go out as
            // 255, 255, 90.
            while (offset < compressed.size) {
                val blockSize = min(255, compressed.size - offset)
                fos.write(blockSize)
                fos.write(compressed, offset, blockSize)
                offset += blockSize
            }
            // A zero-length sub-block ends the frame's image data.
            fos.write(0) // block terminator
        }

        // 水印 Bitmap：有 no_watermark 权益时返回 1x1 透明图，否则解码 water2（失败返回 null）。
        fun loadWatermark(ctx: android.content.Context): android.graphics.Bitmap? {
            if (Entitlement.hasEntitlement(ctx, "no_watermark")) {
                // Returns a fully transparent 1x1 bitmap (eraseColor(0) clears alpha too) instead
                // of null, so callers can draw it unchanged.
                val bmp = android.graphics.Bitmap.createBitmap(1, 1,
                    android.graphics.Bitmap.Config.ARGB_8888)
                bmp.eraseColor(0)
                return bmp
            }
            // decodeResource also returns null on undecodable data, so callers must handle null on
            // either path.
            return try { android.graphics.BitmapFactory.decodeResource(
                ctx.resources, R.drawable.water2) } catch (t: Throwable) { null }
        }

        /**
         * Same reference, including both null, gives 0; a null a with a non-null b throws from !!.
         */
        fun compareValues(a: Comparable<Any?>?, b: Comparable<Any?>?): Int = if (a === b) 0 else a!!.compareTo(b)

        /**
         * coerceIn(15, 0, 10) returns 10; an inverted range throws even if value lies between the
         * bounds.
         */
        fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }

        fun getWrapperClass(cls: KClass<*>): Class<*> {
            val javaClass = cls.java
            // Primitive classes map to their boxed types, and void maps to Void; any non-primitive
            // class is returned as is.
            if (javaClass.isPrimitive) {
                when (javaClass.name) {
                    "boolean" -> return Boolean::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "double" -> return Double::class.javaObjectType
                    "void" -> return Void::class.java
                }
            }
            return javaClass
        }

        /**
         * Last value actually reached by start..end step step: (1, 10, 4) gives 10 -
         * differenceModulo(10, 1, 4) = 10 - 1 = 9, i.e. 1, 5, 9; (10, 1, -3) gives 1 + 0 = 1.
         */
        fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
            step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
            step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
            else -> throw IllegalArgumentException("Step is zero.")
        }

        /**
         * Reduces a and b separately before subtracting, so (a - b) mod c is found without
         * overflowing Int.
         */
        private fun differenceModulo(a: Int, b: Int, c: Int): Int {
            val mod_a = nonNegativeMod(a, c)
            val mod_b = nonNegativeMod(b, c)
            val diff = mod_a - mod_b
            return nonNegativeMod(diff, c)
        }

        // 取非负余数（c > 0）
        private fun nonNegativeMod(a: Int, c: Int): Int {
            // Kotlin's % keeps the dividend's sign: -7 % 3 = -1, shifted to 2.
            val mod = a % c
            return if (mod < 0) mod + c else mod
        }

        /**
         * Result.Failure is internal, reachable only through the file-level suppression; any other
         * value, including a plain success value, passes through.
         */
        fun throwOnFailure(result: Any?) { if (result is Result.Failure) throw result.exception }

        @OptIn(InternalCoroutinesApi::class)
        fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
            try {
                // Creates the coroutine unstarted, wraps it with the context's interceptor, then
                // resumes it with Unit so its first step is dispatched cancellably.
                createCoroutine(receiver, completion, block).intercepted().resumeCancellableWith(Result.success(Unit))
            } catch (e: Throwable) {
                // The completion receives the failure and the exception is still rethrown, so both
                // the coroutine's owner and the caller see it.
                completion.resumeWith(createFailure(e))
                throw e
            }
        }

        fun addSuppressedCompat(e: Throwable, exception: Throwable) {
            // Throwable.addSuppressed throws IllegalArgumentException for self-suppression, and
            // the method does not exist before API 19.
            if (e === exception) return
            val sdkVersion: Int? = android.os.Build.VERSION.SDK_INT
            if (sdkVersion != null && sdkVersion < 19) {
                return
            } else {
                e.addSuppressed(exception)
            }
        }

        fun <R, T> createCoroutine(receiver: R, completion: Continuation<T>, block: suspend R.() -> T): Continuation<Unit> {
            // The returned continuation runs block only when first resumed, and no interceptor is
            // applied.
            return block.createCoroutineUnintercepted(receiver, completion)
        }

        fun plusContext(left: CoroutineContext, context: CoroutineContext): CoroutineContext {
            if (context === EmptyCoroutineContext) return left
            // 逐个把 context 的元素合并进 left
            return context.fold(left) { acc, element -> acc + element }
        }

        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
        }

        /**
         * end == Int.MIN_VALUE would wrap end - 1 to Int.MAX_VALUE, so an empty range is returned;
         * rangeUntil(0, 3) is 0..2.
         */
        fun rangeUntil(start: Int, end: Int): IntRange = if (end <= Int.MIN_VALUE) IntRange.EMPTY else start .. (end - 1)

        internal fun <T> resumeCoroutine(coroutine: ScopeCoroutine<T>, receiver: ScopeCoroutine<T>, block: suspend ScopeCoroutine<T>.() -> T): Any? {
            val result: Any? = try {
                // Runs block on the caller's thread with coroutine as completion; a thrown
                // exception becomes CompletedExceptionally so it passes through the same
                // completion path as a normal result.
                block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
            } catch (e: Throwable) {
                CompletedExceptionally(e)
            }
            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            // COMPLETING_WAITING_CHILDREN means children are still running, so the caller
            // suspends; an exceptional final state is rethrown to the caller.
            val state = coroutine.makeCompletingOnce(result)
            if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
            if (state is CompletedExceptionally) throw state.cause
            // 拆出被包装的未完成状态
            return (state as? IncompleteStateBox)?.state ?: state
        }

        /**
         * Bounds are checked before order: (-1, 2, 5) throws IndexOutOfBoundsException, (3, 2, 5)
         * throws IllegalArgumentException.
         */
        fun checkRangeIndices(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        /**
         * Reads until -1 and returns the byte count; neither stream is closed, and a read of 0
         * bytes simply loops again.
         */
        fun InputStream.copyTo(out: OutputStream): Long {
            var bytesCopied: Long = 0
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytes = read(buffer)
            while (bytes >= 0) {
                out.write(buffer, 0, bytes)
                bytesCopied += bytes
                bytes = read(buffer)
            }
            return bytesCopied
        }

        /**
         * The returned list is fixed-size and immutable; add or set throws
         * UnsupportedOperationException.
         */
        fun <T> singletonListOf(element: T): List<T> = java.util.Collections.singletonList(element)

        /**
         * Uses lazy's default synchronized mode, so the initializer runs at most once across
         * threads.
         */
        fun <T> lazyInit(initializer: () -> T): Lazy<T> = lazy(initializer)

        fun createFailure(exception: Throwable): Result<Nothing> =
            Result.failure(exception)

        /**
         * Treats element as a one-element context: removing its own key leaves
         * EmptyCoroutineContext, any other key leaves it unchanged.
         */
        fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            return if (element.key == key) EmptyCoroutineContext else element
        }

        fun interceptedContinuation(continuation: Continuation<Any?>): Continuation<Any?> =
            continuation.intercepted()

        /**
         * With no cause, an exception from close propagates; with a cause, it is attached as
         * suppressed and swallowed so the original failure stays primary.
         */
        fun closeFinally(closeable: Closeable?, cause: Throwable?) =
            when {
                closeable == null      -> {}
                cause  == null         -> closeable.close()
                else                   -> try { closeable.close() }
                                          catch (closeException: Throwable) { addSuppressedCompat(cause, closeException) }
            }
    }
}
