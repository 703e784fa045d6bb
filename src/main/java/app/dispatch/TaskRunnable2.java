/*
 * Runs one of several UI, upload or export steps chosen by an integer action code, casting the
 * stored target to the type that step expects. Each handled code from 5 to 11 does one thing and
 * returns, and any other code makes run a no-op. A caller must pair each code with a target of the
 * matching runtime type, or run throws ClassCastException.
 */
package app.dispatch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.widget.FrameLayout;
import android.widget.Toast;


import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.home.HomeActivity;
import com.brarorio.nortemex.home.MotionStudioActivity;
import com.brarorio.nortemex.widget.ObjectAnimateMenu;
import com.brarorio.nortemex.widget.dialog.CropOverlayView;
import com.brarorio.nortemex.widget.dialog.HeicPreviewDialogFragment;

import analytics.Analytics;
import publish.BoardSnapshotUploader;
import publish.ResultCallback;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.List;

public final class TaskRunnable2 implements Runnable {
    /**
     * Selects the case in run; a value with no case there leaves run doing nothing.
     */
    public final int action;
    /**
     * Untyped on purpose of the dispatch: action 5 needs a FrameLayout, 6 a MotionStudioActivity,
     * 7 an ObjectAnimateMenu, and so on.
     */
    public final Object target;

    public TaskRunnable2(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.action) {
            case 5:
                HomeActivity.removeSplashHost((FrameLayout) obj);
                return;
            case 6:
                MotionStudioActivity.onWatchdogTimeout((MotionStudioActivity) obj);
                return;
            case 7:
                // Toast.makeText needs a thread with a Looper, so action 7 must run on such a
                // thread, such as the main thread.
                Toast.makeText(((ObjectAnimateMenu) obj).getContext(), R.string.generate_png_tips_no_actions, Toast.LENGTH_SHORT).show();
                return;
            case 8:
                BoardSnapshotUploader uploader = (BoardSnapshotUploader) obj;
                // Only clears the pending flag; no upload work is started or cancelled here.
                uploader.snapshotPending = false;
                return;
            case 9:
                ResultCallback resultCallback = (ResultCallback) obj;
                // Reports failure with no payload and the reason "disabled".
                resultCallback.onResult(false, null, "disabled");
                return;
            case 10:
                CropOverlayView.applySourceBitmapLayout((CropOverlayView) obj);
                return;
            case 11:
                HeicPreviewDialogFragment heicPreviewDialogFragment = (HeicPreviewDialogFragment) obj;
                // Only an explicit TRUE skips the rest, so a null dismissed still goes through the
                // failure report and dismiss.
                if (Intrinsics.areEqual(heicPreviewDialogFragment.dismissed, Boolean.TRUE)) {
                    return;
                }
                // The failed export is reported each time this runs for an undismissed fragment, before the exit guard.
                Analytics.report("export", -1, "fail");
                // A null exitCalled counts as not yet called, so the native exit runs at most once
                // per fragment while dismiss still runs each time the fragment is not yet dismissed.
                if (!Intrinsics.areEqual(heicPreviewDialogFragment.exitCalled, Boolean.TRUE)) {
                    heicPreviewDialogFragment.exitCalled = Boolean.TRUE;
                    NorteMexNative.exitHeicProcess();
                }
                heicPreviewDialogFragment.dismiss();
                return;
        }
    }
}
