/*
 * Completion callback whose perform posts a TaskRunnable, built with mode 2 and this instance,
 * onto the PaintDraftActivity's UI thread. Its three constructors fill target and payload with
 * different types, and perform works only when payload holds a PaintDraftActivity, as the
 * activity-and-dialog constructor sets it.
 */
package app.nortemex.handler;

import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.data.TaskRunnable;
import com.brarorio.nortemex.data.VoidAction;
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment;

import java.util.regex.Matcher;

/**
 * 完成回调：切到 PaintDraftActivity 的主线程执行收尾任务。
 */
public final class DraftCallback implements VoidAction {

    public final Object target;
    public Object payload;

    public DraftCallback(String draftId, byte[] originalBytes) {
        this.target = draftId;
        this.payload = originalBytes;
    }

    @Override
    public void perform() {
        ((PaintDraftActivity) payload).runOnUiThread(new TaskRunnable(2, this));
    }

    public DraftCallback(PaintDraftActivity activity, LoadingDialogFragment dialog) {
        this.payload = activity;
        this.target = dialog;
    }

    public DraftCallback(Matcher matcher, String mgzBaseDir) {
        // Only target is set here; payload stays null and mgzBaseDir is not stored.
        this.target = matcher;
    }
}
