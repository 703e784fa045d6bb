package app.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.CacheCleanupTask;
import com.brarorio.nortemex.data.DraftStore;
import com.brarorio.nortemex.data.PaintOnlineManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * DialogClickListener2 —— DialogInterface.OnClickListener distinguished by the kind tag:
 * <ul>
 * <li>kind 0: clear all drafts and refresh the draft list.</li>
 * <li>kind 1: clear all online boards and refresh them.</li>
 * <li>kind 2: store the chosen index in the captured AtomicInteger.</li>
 * <li>kind 3: call the captured callback.</li>
 * <li>any other kind: open the ad-settings help page.</li>
 * </ul>
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object first;

    public DialogClickListener2(int kind, Object first) {
        this.kind = kind;
        this.first = first;
    }

    /**
     * which is the pressed button or chosen item index; only kind 2 uses it.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // The in-memory list is cleared synchronously, so the refresh below already shows it
            // empty while the executor task may still be running.
            case 0 -> {
                // Clear all drafts and refresh the list.
                dialog.dismiss();
                DraftStore store = DraftStore.INSTANCE;
                p1.k_2 holder = (p1.k_2) first;
                PaintDraftActivity activity = (PaintDraftActivity) holder.i;
                store.drafts.clear();
                store.executor.execute(new a2.k_2(store, activity, 1, false));
                int i = PaintDraftActivity.unusedCode;
                activity.refreshDrafts();
            }
            // Same order as kind 0: boards are cleared in memory before the background task and
            // the refresh.
            case 1 -> {
                // Clear all online boards and refresh them.
                dialog.dismiss();
                PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
                OnlineClickListener target = (OnlineClickListener) first;
                PaintOnlineActivity activity = target.activity;
                manager.boards.clear();
                manager.executor.execute(new CacheCleanupTask(manager, activity));
                PaintOnlineActivity.refreshBoards(activity);
            }
            // Overwritten on each choice, so the value holds the last index picked.
            case 2 -> {
                // Remember the chosen index.
                ((AtomicInteger) first).set(which);
            }
            case 3 -> {
                ((o2.h_2) first).b();
            }
            default -> {
                // Open the ad-settings help page.
                o2.h0_2 helper = k2.k_2.B.c;
                // first must be a Context for this kind.
                o2.h0_2.q((Context) first, Uri.parse("https://support.google.com/dfp_premium/answer/7160685#push"));
            }
        }
    }
}
