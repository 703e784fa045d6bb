/*
 * Handles a video upload result like the image callback, except for where the thumbnail comes
 * from. The pending thumbnail is made from the cover when one was given; otherwise it comes from
 * the video itself, which PendingThumbStore reads as a first frame. Afterwards both the video and
 * the cover are deleted.
 */
package publish

import android.content.Context
import android.widget.Toast
import app.core.DebugLogger
import com.brarorio.nortemex.R
import java.io.File

class VideoUploadCallback(
    private val coverFile: File?,
    private val task: File,
    private val styleTag: String,
    private val taskHash: String,
    private val context: Context,
    private val callback: ((Boolean) -> Unit)?
) : ResultCallback {

    override fun onResult(success: Boolean, contentHash: String?, reason: String?) {
        DebugLogger.writeLog("PUB", "video result success=" + success + " hash=" + contentHash + " reason=" + reason + " cover=" + (coverFile != null))
        PublishGateway.publishing = false
        if (success) {
            val pendingFile = coverFile ?: task
            val thumbPath = pendingFile.absolutePath
            val effectiveHash = contentHash ?: this.taskHash
            PendingThumbStore.addPending(thumbPath, styleTag, effectiveHash)
            Toast.makeText(context, R.string.upload_submitted, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, UploadUtils.errorMessageFor(reason), Toast.LENGTH_SHORT).show()
        }
        callback?.invoke(success)
        // Both deletions follow addPending, which reads whichever file was chosen as the thumbnail
        // source.
        task.delete()
        coverFile?.delete()
    }
}
