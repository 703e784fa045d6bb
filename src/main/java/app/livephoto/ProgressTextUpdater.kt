/*
 * Runnable that sets the activity's progress text. Modes 0 and 1 both show the upload message; any
 * other mode shows the subject-processing message.
 */
package app.livephoto

import com.brarorio.nortemex.R
import com.brarorio.nortemex.gif.GifFactoryActivity

/**
 * 更新进度文案（按 mode 选择：0/1=上传中，其余=主体处理中）。
 */
internal class ProgressTextUpdater(private val activity: GifFactoryActivity, private val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> activity.setProgressText(activity.getString(R.string.gf_prog_upload))
            1 -> activity.setProgressText(activity.getString(R.string.gf_prog_upload))
            else -> activity.setProgressText(activity.getString(R.string.gf_prog_subject))
        }
    }
}
