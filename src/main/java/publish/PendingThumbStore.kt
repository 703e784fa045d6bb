/*
 * Keeps a local JSON list of submitted uploads awaiting review, each with a small JPEG thumbnail,
 * under the app's files directory. addPending builds the thumbnail from an image or a video's
 * first frame and appends an entry. updatePendingStatus and pruneExpired rewrite the list and
 * delete the thumbnails of entries they drop. Every method is synchronized on the object, so each
 * load-modify-save runs without another thread's write in between, and the nested loadPending and
 * savePending calls re-enter the same lock.
 */
package publish

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brarorio.nortemex.data.AppGlobals
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

object PendingThumbStore {

    @Synchronized
    private fun videoFrame(path: String): Bitmap? {
        // Returns null when the path can't be opened as media or has no frame at time 0; the
        // retriever is released either way, and a failing release is ignored.
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0)
        } catch (t: Throwable) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    @Synchronized
    internal fun addPending(sourcePath: String, styleTag: String, contentHash: String) {

        try {
            // A video passed without a cover (VideoUploadCallback) has no bitmap; its first frame stands in.
            val original = BitmapFactory.decodeFile(sourcePath) ?: videoFrame(sourcePath)

            // When neither decoder can read the file, nothing is stored and nothing is logged.
            if (original == null) {
                return
            }

            val maxEdge = 600
            // The scale fits the longer edge to 600 px: a 1200x800 image gives 0.5 and a 600x400
            // thumb, while a 400x300 image gives 1.5 and is kept unscaled.
            val scale = maxEdge.toFloat() / maxOf(original.width, original.height)

            val thumb = if (scale < 1f) {
                val w = (original.width * scale).toInt()
                val h = (original.height * scale).toInt()
                Bitmap.createScaledBitmap(original, w, h, true)
            } else {
                original
            }

            // The millisecond timestamp serves as both the entry id and the thumbnail file name.
            val id = System.currentTimeMillis().toString()

            val dir = File(AppGlobals.app.filesDir, "pending_thumbs")

            if (!dir.exists()) {
                dir.mkdirs()
            }

            val thumbFile = File(dir, "$id.jpg")

            FileOutputStream(thumbFile).use { out ->
                thumb.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }

            // Only the scaled copy is recycled; without scaling, thumb is the original itself.
            if (thumb != original) {
                thumb.recycle()
            }

            val array = loadPending()

            // content_hash is what updatePendingStatus matches on, and submit_time is what
            // pruneExpired ages against.
            val item = JSONObject().apply {
                put("id", id)
                put("thumb", thumbFile.absolutePath)
                put("style_tag", styleTag)
                put("content_hash", contentHash)
                put("submit_time", System.currentTimeMillis())
                put("status", "reviewing")
            }

            array.put(item)
            savePending(array)
        } catch (err: Throwable) {
            err.printStackTrace()
        }
    }

    // Update the status of the pending upload matching the content_hash
    @Synchronized
    @Throws(JSONException::class)
    internal fun updatePendingStatus(contentHash: String, status: String) {

        val array = loadPending()
        val updated = JSONArray()
        val length = array.length()

        for (i in 0 until length) {
            val jsonObject = array.getJSONObject(i)
            val isMatched = jsonObject.optString("content_hash") == contentHash
            var statusToken = status

            if (!isMatched) {
                updated.put(jsonObject)
                continue
            }

            // approved or public drops the entry from the saved list and deletes its thumbnail;
            // rejected marks the entry and keeps it; any other status keeps it unchanged. Every
            // entry sharing the hash is handled, not just the first.
            when (statusToken) {
                "approved", "public" -> {
                    val thumbPath = jsonObject.optString("thumb")
                    File(thumbPath).delete()
                }
                "rejected" -> {
                    jsonObject.put("status", "rejected")
                    updated.put(jsonObject)
                }
                else -> updated.put(jsonObject)
            }
        }

        savePending(updated)
    }

    // Prune entries older than 7 days; return the remaining list of pending entries.
    @Synchronized
    internal fun pruneExpired(): ArrayList<JSONObject> {
        val array = loadPending()
        val now = System.currentTimeMillis()
        val valid = ArrayList<JSONObject>()
        val pruned = JSONArray()
        val length = array.length()

        for (i in 0 until length) {
            val jsonObject = array.getJSONObject(i)
            val time = jsonObject.optLong("submit_time", 0L)
            // 604800000 ms is 7 days: an entry from 8 days ago (691200000 ms) is pruned, and one
            // without submit_time reads as 0 and is always pruned.
            val expired = now - time > 604800000L

            if (expired) {
                val thumbPath = jsonObject.optString("thumb")
                File(thumbPath).delete()
            } else {
                pruned.put(jsonObject)
                valid.add(jsonObject)
            }
        }

        // The file is rewritten only when at least one entry was dropped.
        if (pruned.length() != array.length()) {
            savePending(pruned)
        }

        return valid
    }

    @Synchronized
    internal fun loadPending(): JSONArray {

        return try {
            val file = File(AppGlobals.app.filesDir, "pending_uploads.json")

            // A missing file and unparseable content both give an empty array, so callers never
            // see an error.
            if (file.exists()) JSONArray(file.readText()) else JSONArray()
        } catch (err: Throwable) {
            JSONArray()
        }
    }

    @Synchronized
    internal fun savePending(array: JSONArray) {

        try {
            val file = File(AppGlobals.app.filesDir, "pending_uploads.json")
            // Replaces the whole file with the given array; write errors are only printed.
            file.writeText(array.toString())
        } catch (err: Throwable) {
            err.printStackTrace()
        }
    }
}
