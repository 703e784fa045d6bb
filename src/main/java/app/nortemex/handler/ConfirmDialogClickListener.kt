package app.nortemex.handler

import android.content.DialogInterface
import app.core.ConfirmCallback
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.data.AppGlobals

/**
 * The type picks the action. For 0 to 2 the target must be a NorteMexActivity; for any other
 * type it must be a ConfirmCallback. A different object makes the cast throw.
 */
class ConfirmDialogClickListener(
    private val type: Int,
    private val target: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> {
                val activity = target as NorteMexActivity
                activity.whiteboardView.glClearDataAll()
                dialog.dismiss()
                // Clears to opaque white and forgets the background image, then starts a new draft
                // id from the current time.
                NorteMexNative.glSetBackgroundColor(1.0f, 1.0f, 1.0f, 1.0f)
                activity.backgroundConfig.currImgPath = null
                AppGlobals.lastDraftId = System.currentTimeMillis()
            }
            1 -> {
                val activity = target as NorteMexActivity
                // The draft is saved before finish(), while the activity is still alive.
                activity.saveDraft()
                dialog.dismiss()
                activity.finish()
            }
            2 -> {
                val activity = target as NorteMexActivity
                dialog.dismiss()
                activity.finish()
            }
            else -> {
                val callback = target as ConfirmCallback
                dialog.dismiss()
                callback.onConfirm()
            }
        }
    }
}
