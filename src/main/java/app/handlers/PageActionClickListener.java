/*
 * Handles the open and copy actions of the online board actions dialog for one page URL. Action 0
 * opens the URL and any other value copies it, each through the dialog's listener.
 */
package app.handlers;

import android.view.View;

import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

public final class PageActionClickListener implements View.OnClickListener {
    public final int action;
    public final OnlineBoardActionsDialogFragment fragment;
    public final String value;

    public PageActionClickListener(OnlineBoardActionsDialogFragment onlineBoardActionsDialogFragment, String pageUrl, int action) {
        this.action = action;
        this.fragment = onlineBoardActionsDialogFragment;
        this.value = pageUrl;
    }

    @Override
    public final void onClick(View view) {
        OnlineBoardActionsDialogFragment onlineBoardActionsDialogFragment = this.fragment;
        // Open closes the dialog before it notifies the listener. Copy notifies first and closes
        // afterwards.
        switch (this.action) {
            case 0:
                onlineBoardActionsDialogFragment.dismissAllowingStateLoss();
                // The listener must be a FrameProgressListener. Another type throws
                // ClassCastException.
                Object obj = onlineBoardActionsDialogFragment.listener;
                if (obj != null) {
                    ((FrameProgressListener) obj).onOpen(this.value);
                }
                break;
            // Any action other than 0 is treated as copy.
            default:
                Object obj2 = onlineBoardActionsDialogFragment.listener;
                if (obj2 != null) {
                    ((FrameProgressListener) obj2).onCopy(this.value);
                }
                // The dialog is closed even when no listener is set.
                onlineBoardActionsDialogFragment.dismissAllowingStateLoss();
                break;
        }
    }
}
