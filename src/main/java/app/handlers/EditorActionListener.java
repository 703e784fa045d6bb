/*
 * Handles editor actions in the add-link dialog's input field: every IME action submits the link,
 * whatever its id or key event.
 */
package app.handlers;

import android.view.KeyEvent;
import android.widget.TextView;

import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final OnlineAddLinkDialogFragment fragment;

    public EditorActionListener(OnlineAddLinkDialogFragment onlineAddLinkDialogFragment) {
        this.fragment = onlineAddLinkDialogFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        this.fragment.submitLink();
        // Returning true marks the action as handled, so the editor does not run its default
        // handling as well.
        return true;
    }
}
