package app.ui.dialogs;

import android.view.KeyEvent;
import android.widget.TextView;

import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment;

public final class OnlineAddLinkEditorListener implements TextView.OnEditorActionListener {
    public final OnlineAddLinkDialogFragment fragment;

    public OnlineAddLinkEditorListener(OnlineAddLinkDialogFragment onlineAddLinkDialogFragment) {
        this.fragment = onlineAddLinkDialogFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any editor action, whatever actionId or key event, submits. Returning true marks the
        // action handled.
        this.fragment.submitLink();
        return true;
    }
}
