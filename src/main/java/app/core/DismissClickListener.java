/*
 * Dialog click listener that dismisses the dialog on any button; every variant and every which
 * value take the same path, so variant doesn't change behavior.
 */
package app.core;

import android.content.DialogInterface;

/**
 * 点击后关闭对话框的监听器。
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int variant;

    public DismissClickListener(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
