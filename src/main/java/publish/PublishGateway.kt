/*
 * Prepares a local GIF, image or video for upload and hands it to UploadUtils.submit along with a
 * SHA-256 and a completion callback. Both entry points refuse work while a publish is marked in
 * progress or uploads are switched off, and they call cb(false) on the caller's thread. Sources
 * are copied into the cache directory under timestamped names before hashing. publish sets the
 * publishing flag only once a submit is about to happen. publishVideo sets it before copying and
 * clears it again if the copy or hash fails.
 */
package publish

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import app.core.DebugLogger
import com.brarorio.nortemex.data.AppGlobals
import java.io.File
import java.io.FileOutputStream

object PublishGateway {

    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile var publishing = false

    fun publish(
        sourcePath: String,
        styleTag: String,
        isGif: Boolean,
        cb: ((Boolean) -> Unit)?
    ) {
        val lg = DebugLogger
        lg.writeLog("PUB", "publish enter animated=" + isGif + " path=" + sourcePath + " publishing=" + publishing + " enabled=" + SwitchConfig.uploadEnabled)
        if (publishing || !SwitchConfig.uploadEnabled) { cb?.invoke(false); return }
        val ctx = AppGlobals.app
        val prepared = if (isGif) {
            try {
                val source = File(sourcePath)
                // A GIF must be non-empty and at most 10 MiB (10,485,760 bytes). Failing this
                // check yields null, the same as an I/O error does.
                if (!source.exists() || source.length() == 0L || source.length() > 10 * 1024 * 1024) null
                else {
                    val tmp = File(AppGlobals.app.cacheDir, "upload_" + System.currentTimeMillis() + ".gif")
                    source.copyTo(tmp)
                    Pair(tmp, UploadUtils.computeSha256(tmp))
                }
            } catch (t: Throwable) { t.printStackTrace(); null }
        } else UploadUtils.compressImage(sourcePath)

        lg.writeLog("PUB", "prepared=" + (prepared != null))
        if (prepared == null) {
            // Preparation failures go through ToastCallbackTask with code 0, and the publishing
            // flag stays unset.
            mainHandler.post(ToastCallbackTask(ctx, cb, 0))
            return
        }
        publishing = true
        UploadUtils.submit(prepared.first, null, styleTag, prepared.second, PublishCallback(prepared.first, styleTag, prepared.second, ctx, cb))
    }

    fun publishVideo(
        sourcePath: String,
        styleTag: String,
        cb: ((Boolean) -> Unit)?
    ) {
        val lg = DebugLogger
        lg.writeLog("PUB", "publishVideo enter path=" + sourcePath + " publishing=" + publishing + " enabled=" + SwitchConfig.uploadEnabled)
        if (publishing || !SwitchConfig.uploadEnabled) { cb?.invoke(false); return }
        val ctx = AppGlobals.app
        val source = File(sourcePath)
        if (!source.exists() || source.length() == 0L) { cb?.invoke(false); return }
        // 4.5 MiB is 4,718,592 bytes. A larger video gets ToastCallbackTask with code 1 rather
        // than a direct false.
        if (source.length() > 4.5 * 1024 * 1024) {
            mainHandler.post(ToastCallbackTask(ctx, cb, 1))
            return
        }
        publishing = true
        val tmp = File(ctx.cacheDir, "upload_" + System.currentTimeMillis() + ".mp4")
        val sha = try {
            source.copyTo(tmp)
            UploadUtils.computeSha256(tmp)
        } catch (t: Throwable) {
            t.printStackTrace()
            tmp.delete()
            publishing = false
            cb?.invoke(false)
            return
        }
        var coverFile: File? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(sourcePath)
            val frame = retriever.frameAtTime
            if (frame != null) {
                // Cover is scaled down so that its long edge is at most 720 px.
                val longEdge = maxOf(frame.width, frame.height).let { if (it < 1) 1 else it }
                // For example, a 1920x1080 frame gives a scale of 0.375 and a 720x405 cover; a
                // frame already within 720 px is kept unscaled.
                val scale = 720f / longEdge
                val scaled = if (scale < 1f) Bitmap.createScaledBitmap(frame,
                    (frame.width * scale).toInt().let { if (it < 1) 1 else it },
                    (frame.height * scale).toInt().let { if (it < 1) 1 else it },
                    true) else frame
                val cover = File(AppGlobals.app.cacheDir, "cover_" + System.currentTimeMillis() + ".jpg")
                FileOutputStream(cover).use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                // Both bitmaps are recycled only when scaling made a copy; an unscaled frame is
                // not recycled here.
                if (scaled !== frame) frame.recycle()
                if (scaled !== frame) scaled.recycle()
                coverFile = cover
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            try { retriever.release() } catch (t: Throwable) {}
        }
        UploadUtils.submit(tmp, coverFile, styleTag, sha, VideoUploadCallback(coverFile, tmp, styleTag, sha, ctx, cb))
    }
}
