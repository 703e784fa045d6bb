/*
 * Handles a dialog button for two unrelated uses chosen by constructor. Mode 0 dismisses the
 * dialog, deletes the given board item's draft by its draftId and refreshes the board list. Mode 1
 * offers the stored text through a "Share via" chooser.
 */
package app.handler;

import android.content.DialogInterface;
import android.content.Intent;

import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.OnlineBoardItem;
import com.brarorio.nortemex.data.PaintOnlineManager;

import o2.h0_2;
import o2.h_2;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * target and payload swap roles: mode 0 keeps the activity in target and the item in payload,
     * while mode 1 keeps the text in target and the owner in payload.
     */
    public final Object target;
    public final Object payload;

    public DialogClickHandler(PaintOnlineActivity paintOnlineActivity, OnlineBoardItem onlineBoardItem) {
        this.mode = 0;
        this.target = paintOnlineActivity;
        this.payload = onlineBoardItem;
    }

    public DialogClickHandler(h_2 owner, String str) {
        this.mode = 1;
        this.payload = owner;
        this.target = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                PaintOnlineManager.INSTANCE.deleteDraftById((PaintOnlineActivity) this.target, ((OnlineBoardItem) this.payload).draftId);
                PaintOnlineActivity.refreshBoards((PaintOnlineActivity) this.target);
                return;
            // Any mode other than 0 shares.
            default:
                h_2 owner = (h_2) this.payload;
                String str = (String) this.target;
                h0_2 launcher = k2.k_2.B.c;
                h0_2.p(owner.a, Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", str), "Share via"));
                return;
        }
    }
}
