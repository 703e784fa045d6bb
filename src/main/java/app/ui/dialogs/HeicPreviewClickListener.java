/*
 * Handles the buttons of the HEIC preview dialog, selected by the action fixed at construction.
 * Each closing path (0, 2 and default) calls NorteMexNative.exitHeicProcess at most once per
 * fragment before dismissing. The fragment's exitCalled field records whether that call has been
 * made. Action 1 instead wraps the fragment in a TaskRunnable2 and passes it to
 * RewardGate.runIfRewarded with the HEIC format, leaving the dialog open.
 */
package app.ui.dialogs;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dispatch.TaskRunnable2;
import app.reward.ImageFormat;
import app.reward.RewardGate;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.widget.dialog.HeicPreviewDialogFragment;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class HeicPreviewClickListener implements View.OnClickListener {
    public final int action;
    public final HeicPreviewDialogFragment fragment;

    public HeicPreviewClickListener(HeicPreviewDialogFragment heicPreviewDialogFragment, int action) {
        this.action = action;
        this.fragment = heicPreviewDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        HeicPreviewDialogFragment heicPreviewDialogFragment = this.fragment;
        switch (this.action) {
            case 0:
                // exitCalled is a Boolean that may be null, and areEqual treats null as not yet
                // exited. The first close on a fresh fragment therefore calls the native exit, and
                // later closes skip it.
                if (!Intrinsics.areEqual(heicPreviewDialogFragment.exitCalled, Boolean.TRUE)) {
                    heicPreviewDialogFragment.exitCalled = Boolean.TRUE;
                    NorteMexNative.exitHeicProcess();
                }
                heicPreviewDialogFragment.dismiss();
                break;
            case 1:
                FragmentActivity requireActivity = heicPreviewDialogFragment.requireActivity();
                Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
                // TaskRunnable2 receives the code 11 and the fragment. This branch does not
                // dismiss the dialog.
                TaskRunnable2 taskRunnable2 = new TaskRunnable2(11, heicPreviewDialogFragment);
                RewardGate.INSTANCE.runIfRewarded(requireActivity, ImageFormat.HEIC, taskRunnable2);
                break;
            case 2:
                // The file is deleted before the native exit and dismiss. The result of delete is
                // ignored.
                new File(heicPreviewDialogFragment.filePath).delete();
                if (!Intrinsics.areEqual(heicPreviewDialogFragment.exitCalled, Boolean.TRUE)) {
                    heicPreviewDialogFragment.exitCalled = Boolean.TRUE;
                    NorteMexNative.exitHeicProcess();
                }
                heicPreviewDialogFragment.dismiss();
                break;
            // Any unlisted action behaves exactly like action 0.
            default:
                if (!Intrinsics.areEqual(heicPreviewDialogFragment.exitCalled, Boolean.TRUE)) {
                    heicPreviewDialogFragment.exitCalled = Boolean.TRUE;
                    NorteMexNative.exitHeicProcess();
                }
                heicPreviewDialogFragment.dismiss();
                break;
        }
    }
}
