package com.brarorio.nortemex.home;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.processor.BatchListener;

/** Delivers a progress pair to one of several targets, picked by {@code which}. */
public final class GenericTaskRunnable implements Runnable {
    public final int which;
    public final Object target;
    public final int first;
    public final int second;

    public GenericTaskRunnable(Object target, int first, int second, int which) {
        this.which = which;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Target's type must match which: 0 MotionStudioActivity, 1 StylePanelController, 2
        // StyleWorkshopActivity, 3 BatchListener, any other value NorteMexActivity. A mismatch
        // throws ClassCastException.
        switch (this.which) {
            case 0:
                MotionStudioActivity$generate$1$2.notifyProgress((MotionStudioActivity) this.target, this.first, this.second);
                return;
            case 1:
                StylePanelController.scrollPageToStyle((StylePanelController) this.target, this.first, this.second);
                return;
            case 2:
                StyleWorkshopActivity$executeRandomApply$1$1.reportProgress((StyleWorkshopActivity) this.target, this.first, this.second);
                return;
            case 3:
                BatchListener listener = (BatchListener) this.target;
                k5.g.e("$listener", listener);
                listener.onProgress(this.first, this.second);
                return;
            default:
                NorteMexActivity activity = (NorteMexActivity) this.target;
                // Skip when the activity can no longer show the progress.
                if (activity.savedState || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                int progress = this.first;
                int total = this.second;
                // Progress at or past the total is shown as full; for example, first 7 and second
                // 5 shows 5 of 5.
                if (progress < total) {
                    activity.progressDialog().setProgress(progress, total);
                } else {
                    // Errors from the final update are swallowed; the in-progress update above is
                    // not guarded.
                    try {
                        activity.progressDialog().setProgress(total, total);
                    } catch (Throwable unused) {
                    }
                }
                return;
        }
    }
}
