/*
 * Runs one of four click behaviours on a random-preview dialog, fixed by the action code: close
 * it, hand the file to the stored callback, delete its files, or publish it. Every branch ends by
 * dismissing the dialog with state loss allowed, so dismissal does not fail after the host's state
 * has been saved.
 */
package app.handlers

import android.view.View
import android.widget.Toast
import com.brarorio.nortemex.R
import com.brarorio.nortemex.processor.ExportFormat
import com.brarorio.nortemex.widget.dialog.RandomPreviewDialogFragment
import publish.PublishGateway

internal class PreviewActionListener(
    private val fragment: RandomPreviewDialogFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val f = fragment
        when (action) {
            0 -> f.dismissAllowingStateLoss()
            1 -> {
                f.saved = true
                f.releaseMedia()
                f.callbackRef?.invoke(f.filePath, f.format)
                f.dismissAllowingStateLoss()
            }
            2 -> {
                f.saved = true
                f.deleteFiles()
                f.dismissAllowingStateLoss()
            }
            else -> {
                // An explicit label wins; otherwise MP4 gets the video tag and every other format
                // gets the random tag.
                val renderTag = f.label ?: f.getString(
                    if (f.format == ExportFormat.MP4) R.string.publish_tag_video
                    else R.string.publish_tag_random
                )
                val beforeLambda = f.previewRef
                val onComplete = f.previewHolder
                // The kind 0 wrapper ignores the gateway's Boolean result and only runs the
                // completion holder, if one is set.
                val onIoError = BooleanCallback(0, onComplete) as (Boolean) -> Unit
                try {
                    beforeLambda?.invoke()
                    // Ordinals 0 and 1 differ only in the flag, 2 appends .jpg to the path, and 3
                    // takes the video route.
                    when (f.format.ordinal) {
                        0 -> PublishGateway.publish(f.filePath, renderTag, false, onIoError)
                        1 -> PublishGateway.publish(f.filePath, renderTag, true, onIoError)
                        2 -> PublishGateway.publish(f.filePath + ".jpg", renderTag, false, onIoError)
                        3 -> PublishGateway.publishVideo(f.filePath, renderTag, onIoError)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // On any failure the completion holder still runs; a failing toast, such as
                    // requireContext throwing when the fragment is detached, is swallowed.
                    onComplete?.invoke()
                    try {
                        Toast.makeText(f.requireContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show()
                    } catch (_: Throwable) {}
                }
                f.dismissAllowingStateLoss()
            }
        }
    }
}
