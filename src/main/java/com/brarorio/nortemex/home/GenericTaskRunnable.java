package com.brarorio.nortemex.home;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.processor.EffectProgressListener;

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
        // Target's type must match which: 3 EffectProgressListener, any other value
        // NorteMexActivity. A mismatch
        // throws ClassCastException.
        switch (this.which) {
            case 3:
                EffectProgressListener listener = (EffectProgressListener) this.target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "$listener");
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
