/*
 * Shared helpers for the publish flow: one OkHttp client and a main-thread Handler, SHA-256
 * hashing, reason-to-message and extension-to-MIME mapping, and image recompression. submit starts
 * an UploadTask on its own thread unless uploads are switched off.
 */
package publish

import analytics.Analytics
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.AppGlobals
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

object UploadUtils {

    /**
     * Every UploadTask reuses this client; connects may take 10 s, writes 60 s and reads 30 s.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val mainHandler: Handler = Handler(Looper.getMainLooper())

    internal fun computeSha256(file: File): String {

        try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { stream ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var length = stream.read(buffer)

                while (length != -1) {
                    digest.update(buffer, 0, length)
                    length = stream.read(buffer)
                }
            }
            val hash = digest.digest()
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            val hashString = hash.joinToString("") { "%02x".format(it) }
            return hashString
        } catch (err: Throwable) {
            err.printStackTrace()
        }

        // A read failure gives an empty string instead of a hash.
        return ""
    }

    // Map the server "reason" codes to message strings.
    internal fun errorMessageFor(reason: String?): Int {
        // Unknown codes and null get the generic failure message; null comes, for example, from
        // the disabled-upload path in submit.
        val resId = when (reason) {
            "rate_limit" -> R.string.upload_rate_limited
            "too_large_video" -> R.string.upload_video_too_large
            else -> R.string.upload_failed
        }
        return resId
    }

    // MIME type for the upload form-data part, derived from the file extension.
    internal fun mimeTypeOf(file: File): String {

        val name = file.name
        // Only the text after the last dot counts, lowercased: "clip.MP4" maps to video/mp4, while
        // "photo.jpg", a name with no dot and any unlisted extension fall back to image/jpeg.
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = when (extension) {
            "png" -> return "image/png"
            "webp" -> return "image/webp"
            "gif" -> return "image/gif"
            "mp4" -> return "video/mp4"
            else -> "image/jpeg"
        }
        return mime
    }

    // Downscale and re-encode as JPEG into the cache dir; returns the temp file and its SHA-256.
    internal fun compressImage(sourcePath: String): Pair<File, String>? {

        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds-only decode reads the size without allocating pixels; for a non-image the
            // width or height stays non-positive, and null is returned.
            BitmapFactory.decodeFile(sourcePath, bounds)

            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null
            }

            var scale = 1
            val maxDimension = 2048
            // The sample size doubles until the longer edge fits 2048 px. For 5000x3000, 5000 and
            // 2500 are both too big, so scale ends at 4 and the decode yields about 1250x750.
            while (maxOf(bounds.outWidth, bounds.outHeight) / scale > maxDimension) {
                scale = scale shl 1
            }

            val options = BitmapFactory.Options().apply { inSampleSize = scale }
            val bitmap = BitmapFactory.decodeFile(sourcePath, options)

            if (bitmap == null) {
                return null
            }

            // Each call writes a new timestamp-named file in the cache dir, which the caller must
            // delete.
            val outFile = File(
                AppGlobals.app.cacheDir,
                "upload_${System.currentTimeMillis()}.jpg"
            )
            FileOutputStream(outFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            bitmap.recycle()

            // The hash is of the recompressed JPEG, so it differs from the source file's hash.
            return Pair(outFile, computeSha256(outFile))
        } catch (err: Throwable) {
            err.printStackTrace()
            return null
        }
    }

    // Upload the file (and optional cover) for review on a background thread;
    // the callback is posted to the main thread.
    internal fun submit(
        task: File,
        coverFile: File?,
        styleTag: String,
        contentHash: String,
        callback: ResultCallback?
    ) {
        val switchConfig = SwitchConfig

        // When uploads are switched off, nothing is sent: a fail event is logged and
        // onResult(false, null, null) is posted to the main thread.
        if (!switchConfig.uploadEnabled) {
            Analytics.logEvent(-1, "upload_review", "fail")

            mainHandler.post { callback?.onResult(false, null, null) }
            return
        }

        // Each submission gets its own new thread rather than a pool.
        val thread = Thread(
            UploadTask(
                task = task,
                coverFile = coverFile,
                styleTag = styleTag,
                contentHash = contentHash,
                callback = callback
            )
        )
        thread.start()
    }
}
