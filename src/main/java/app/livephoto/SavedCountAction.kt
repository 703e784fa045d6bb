/*
 * Saves every card as a GIF and counts the successes. A failed save does not stop the loop, so
 * three files with one failure toast a count of 2.
 */
package app.livephoto

import com.brarorio.nortemex.R
import com.brarorio.nortemex.gif.GifFactoryActivity
import java.io.File

/**
 * 全部保存为 GIF，并提示成功保存的数量。
 */
internal class SavedCountAction(private val cards: List<File>, private val activity: GifFactoryActivity) : () -> Unit {

    override fun invoke() {
        var saved = 0
        for (file in cards) {
            if (activity.saveToGallery(file, ".gif")) saved++
        }
        activity.showToast(activity.getString(R.string.gf_saved_count, saved))
    }
}
