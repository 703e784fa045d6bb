/*
 * Supplies a dialog fragment for the activity as a zero-argument function, with the type picking
 * the kind: 0 brush, 1 color, 2 loading, and any other value progress loading. Each call reuses
 * the fragment already held under that dialog's tag in the activity's fragment manager. A new
 * instance is built only when no fragment is found under the tag, or when the tagged fragment has
 * another class.
 */
package app.nortemex.handler

import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment
import com.brarorio.nortemex.widget.dialog.ProgressLoadingDialogFragment
import kotlin.jvm.internal.Lambda

class DialogFragmentProvider(
    private val activity: NorteMexActivity,
    private val type: Int
) : Lambda<androidx.fragment.app.DialogFragment>(0), () -> androidx.fragment.app.DialogFragment {
    override fun invoke(): androidx.fragment.app.DialogFragment = when (type) {
        0 -> (activity.supportFragmentManager.findFragmentByTag("brushDialogFragment") as? BrushDialogFragment) ?: BrushDialogFragment()
        1 -> (activity.supportFragmentManager.findFragmentByTag("colorDialogFragment") as? ColorDialogFragment) ?: ColorDialogFragment()
        2 -> (activity.supportFragmentManager.findFragmentByTag("loadingDialogFragment") as? LoadingDialogFragment) ?: LoadingDialogFragment()
        else -> (activity.supportFragmentManager.findFragmentByTag("progressLoadingDialogFragment") as? ProgressLoadingDialogFragment) ?: ProgressLoadingDialogFragment()
    }
}
