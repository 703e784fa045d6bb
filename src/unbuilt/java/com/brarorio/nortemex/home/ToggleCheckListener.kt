/*
 * Handles a checked change by kind: 0 saves an ad preference through MeFragment with a Context
 * target, any other kind stores the flag on a ColorDialogFragment.
 */
package com.brarorio.nortemex.home

import android.content.Context
import android.widget.CompoundButton
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment

class ToggleCheckListener(val kind: Int, val target: Any) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            0 -> MeFragment.saveAdPreference(target as Context, button, checked)
            else -> {
                val dialog = target as ColorDialogFragment
                dialog.applyAllChecked = checked
                // A null preview listener skips this notification.
                dialog.colorPreviewListener?.onIndexSelected(dialog.dialogMode)
            }
        }
    }
}
