package app.handler;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment;
import app.core.StorageUtil;
import kotlin.jvm.internal.Ref;

import java.io.File;

/**
 * Kind 0 retries restoreBackground with the next retry count; any other kind renders the page to a
 * new PNG and shows the result.
 */
public final class PageSaveTask implements Runnable {
    public final int kind;
    public final NorteMexActivity activity;
    public final int pageIndex;

    public PageSaveTask(NorteMexActivity activity, int pageIndex, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.pageIndex = pageIndex;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int pageIndex = this.pageIndex;
        NorteMexActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    // For kind 0, pageIndex holds the retry count, so restoreBackground gets it plus one.
                    pageIndex++;
                    activity.restoreBackground(pageIndex);
                    return;
                }
            default:
                {
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        Ref.ObjectRef outPath = new Ref.ObjectRef();
                        // Named by the current millisecond, e.g. <saveDir>/1712345678901.png.
                        // Saves in the same millisecond get the same name.
                        outPath.element = StorageUtil.getDcimPath(activity) + File.separator + System.currentTimeMillis() + ".png";
                        ((LoadingDialogFragment) activity.loadingDialog.getValue()).show(activity.getSupportFragmentManager(), "loadingDialogFragment");
                        // The loading dialog is shown before glSave starts, under the tag
                        // DialogFragmentProvider searches for.
                        NorteMexNative.glSave(pageIndex, (String) outPath.element, new CallbackRelay(activity, outPath));
                    }
                    return;
                }
        }
    }
}
