/*
 * Dialog button listener that dismisses the dialog on any click, whichever button index is passed.
 * The kind fixed at construction picks a switch case, and both the 0 case and every other kind
 * dismiss.
 */
package app.gallery;

import android.content.DialogInterface;

public final class DismissClickListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int i) {
        this.kind = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(android.content.DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                break;
            default:
                dialogInterface.dismiss();
                break;
        }
    }
}
