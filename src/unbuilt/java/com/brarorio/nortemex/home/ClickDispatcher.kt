package com.brarorio.nortemex.home

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.callback.EncoderFormatProvider
import com.brarorio.nortemex.gif.GifWorksActivity
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment
import com.brarorio.nortemex.widget.dialog.GeneratePreviewDialogFragment
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment
import paint.ui.ItemActionListener
import paint.ui.OnlineAdapterHolder

/**
 * kind picks the branch and decides which type target must be. Values outside 0..5 fall through to
 * finishing a GifWorksActivity.
 */
class ClickDispatcher(val kind: Int, val target: Any) :
    View.OnClickListener {

    /**
     * This constructor fixes kind at 5, the branch that invokes the provider.
     */
    constructor(provider: EncoderFormatProvider) : this(5, provider)

    override fun onClick(view: View) {
        when (kind) {
            0 -> MeFragment.toggleAdsSwitch(target as SwitchCompat, view)
            1 -> {
                // Without an apply listener the click does nothing.
                val listener = (target as ColorDialogFragment).applyListener ?: return
                with(listener.activity) {
                    // The color dialog is dismissed before the gallery pick starts.
                    colorDialog.dismiss()
                    pickImageFromGallery(requestCode)
                }
            }
            2 -> (target as GeneratePreviewDialogFragment).dismiss()
            3 -> (target as OnlineBoardActionsDialogFragment).dismiss()
            4 -> {
                val actionListener = (target as OnlineAdapterHolder).adapter.actionListener
                        ?: return
                (actionListener as ItemActionListener).onPasteLink()
            }
            5 -> (target as EncoderFormatProvider).invoke()
            else -> (target as GifWorksActivity).finish()
        }
    }
}
