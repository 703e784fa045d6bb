/*
 * Reports a finished batch: once both captured references pass the null checks, run tells the
 * listener that progress has reached its total.
 */
package com.brarorio.nortemex.processor;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final EffectProgressListener listener;
    public final List frames;

    public ProgressRunnable(EffectProgressListener listener, List list, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.frames = list;
    }

    @Override
    public final void run() {
        EffectProgressListener listener = this.listener;
        Intrinsics.checkNotNullParameter(listener, "$listener");
        List frames = this.frames;
        Intrinsics.checkNotNullParameter(frames, "$expandedFrames");
        // Both arguments are the frame count, so 12 frames give onProgress(12, 12), which is 100%,
        // and an empty list gives onProgress(0, 0).
        listener.onProgress(frames.size(), frames.size());
    }
}
