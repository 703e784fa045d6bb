/*
 * Handles an image upload result by clearing PublishGateway.publishing and showing a toast. On
 * success it records the uploaded file as a pending thumbnail, falling back to the pre-upload hash
 * when the server sends none. Either way it then notifies the caller and deletes the task file.
 */
package publish

import android.content.Context
import android.widget.Toast
import app.core.DebugLogger
import com.brarorio.nortemex.R
import java.io.File

class PublishCallback(
    private val task: File,
    private val styleTag: String,
    private val taskHash: String,
    private val context: Context,
    private val callback: ((Boolean) -> Unit)?
) : ResultCallback {

    override fun onResult(success: Boolean, contentHash: String?, reason: String?) {
        DebugLogger.writeLog("PUB", "result success=" + success + " hash=" + contentHash + " reason=" + reason)
        PublishGateway.publishing = false

        if (success) {
            val thumbPath = task.absolutePath
            val effectiveHash = contentHash ?: this.taskHash
            PendingThumbStore.addPending(thumbPath, styleTag, effectiveHash)
            Toast.makeText(context, R.string.upload_submitted, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, UploadUtils.errorMessageFor(reason), Toast.LENGTH_SHORT).show()
        }

        callback?.invoke(success)
        // Deletion comes last because addPending reads this file to build the thumbnail.
        task.delete()
    }
}
