/*
 * Shows the update dialog when posted to the main handler, using generic title and description
 * strings when the version name or notes are empty. The positive button hands off to
 * DownloadClickListener. A required update gets no cancel button and cannot be dismissed by back
 * or by touching outside.
 */
package update

import androidx.appcompat.app.AlertDialog
import com.brarorio.nortemex.R
import com.brarorio.nortemex.home.HomeActivity

internal class UpdatePrompt(
    private val activity: HomeActivity,
    private val versionName: String,
    private val downloadUrl: String,
    private val description: String,
    private val required: Boolean,
) : Runnable {

    override fun run() {
        // The check ran off the main thread, so the activity may already be gone; skip rather than
        // attach a dialog to it.
        if (activity.isFinishing || activity.isDestroyed) return
        val title = if (versionName.isNotEmpty()) activity.getString(R.string.update_title_ver, versionName)
        else activity.getString(R.string.update_title)
        val desc = if (description.isNotEmpty()) description else activity.getString(R.string.update_default_desc)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title).setMessage(desc)
            .setCancelable(!required)
            .setPositiveButton(R.string.update_action, DownloadClickListener(activity, versionName, downloadUrl))
        if (!required) dialog.setNegativeButton(R.string.update_cancel) { di, _ -> di.dismiss() }
        dialog.show()
    }
}
