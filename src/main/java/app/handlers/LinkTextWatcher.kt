/*
 * Reacts to text edits only once each change settles, in afterTextChanged; the before and during
 * hooks do nothing for either kind. Which action runs is fixed by the constructor used.
 */
package app.handlers

import android.text.Editable
import android.text.TextWatcher
import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment

// kind 0 forwards the text to the link dialog, kind 1 only runs the callback
internal class LinkTextWatcher : TextWatcher {
    /**
     * Holds either the dialog or the callback; afterTextChanged casts it according to kind, so
     * each constructor sets both fields as a matching pair.
     */
    private val target: Any
    private val kind: Int

    constructor(dialog: OnlineAddLinkDialogFragment) {
        target = dialog
        kind = 0
    }

    constructor(callback: () -> Unit) {
        target = callback
        kind = 1
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }

    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            0 -> {
                val dialog = target as OnlineAddLinkDialogFragment
                // A null Editable is passed on as an empty string.
                dialog.updateInputState(s?.toString() ?: "")
            }
            else -> {
                // The function type is erased at runtime, so this cast is unchecked; kind 1 is
                // only set together with a callback target.
                @Suppress("UNCHECKED_CAST")
                val callback = target as () -> Unit
                callback()
            }
        }
    }

    private fun onTextUpdate(s: CharSequence?, start: Int, before: Int, count: Int) {}
    private fun onTextEdit(s: CharSequence?, start: Int, before: Int, count: Int) {}
    private fun onTextSettled(s: CharSequence?, start: Int, before: Int, count: Int) {}
    private fun onTextCommitted(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
