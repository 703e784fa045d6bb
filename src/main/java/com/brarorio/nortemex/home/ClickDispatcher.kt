/*
 * Routes a view click to a single action picked by an integer kind, casting the stored target to
 * the type that branch needs; a kind paired with the wrong target type throws ClassCastException
 * on the click.
 */
package com.brarorio.nortemex.home

import android.view.View
import app.callback.EncoderFormatProvider
import com.brarorio.nortemex.gif.GifWorksActivity
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment
import paint.ui.ItemActionListener
import paint.ui.OnlineAdapterHolder

/**
 * kind picks the branch and decides which type target must be (1, 3, 4, 5). Any other value
 * finishes a GifWorksActivity.
 */
class ClickDispatcher(val kind: Int, val target: Any) :
    View.OnClickListener {

    /**
     * Fixes kind at 5, so a click invokes the provider.
     */
    constructor(provider: EncoderFormatProvider) : this(5, provider)

    override fun onClick(view: View) {
        when (kind) {
            1 -> {
                // With a null colorValue the click does nothing.
                val listener = (target as ColorDialogFragment).colorValue ?: return
                with(listener.activity) {
                    // Dismisses the color dialog before starting the background image pick on the
                    // listener's activity.
                    colorDialog().dismiss()
                    pickBackgroundImage(REQUEST_PICK_BACKGROUND)
                }
            }
            3 -> (target as OnlineBoardActionsDialogFragment).dismiss()
            4 -> {
                // A null adapter listener makes the click a no-op; otherwise it is cast to
                // ItemActionListener to paste a link.
                val actionListener = (target as OnlineAdapterHolder).adapter.listener
                        ?: return
                (actionListener as ItemActionListener).onPasteLink()
            }
            5 -> (target as EncoderFormatProvider).invoke()
            else -> (target as GifWorksActivity).finish()
        }
    }
}
