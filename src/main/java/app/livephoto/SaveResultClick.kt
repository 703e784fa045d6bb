/*
 * Save button listener. Action 0 saves the file as .mp4 and toasts success or failure; any other
 * action saves it as .gif.
 */
package app.livephoto

import android.view.View
import com.brarorio.nortemex.R
import com.brarorio.nortemex.gif.GifFactoryActivity
import java.io.File

/**
 * 保存产物（按 action 分发：0=mp4，其余=gif）。
 */
internal class SaveResultClick(private val activity: GifFactoryActivity, private val file: File, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val ok = activity.saveToGallery(file, ".mp4")
                activity.showToast(activity.getString(if (ok) R.string.gf_saved else R.string.gf_save_fail))
            }
            else -> {
                // The boolean result is ignored here, so this listener shows no toast for GIF
                // saves.
                activity.saveToGallery(file, ".gif")
            }
        }
    }
}
