package com.brarorio.nortemex.processor;

import runtime.NullChecks;

import java.util.List;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final BatchListener listener;
    public final List frames;

    public ProgressRunnable(BatchListener listener, List list, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.frames = list;
    }

    @Override
    public final void run() {
        BatchListener listener = this.listener;
        // Both checks throw before the listener is called if either field is null.
        NullChecks.checkParameter("$listener", listener);
        List frames = this.frames;
        NullChecks.checkParameter("$expandedFrames", frames);
        // Reports the batch as finished. Current equals total, e.g. 12 frames gives 12 of 12.
        listener.onProgress(frames.size(), frames.size());
    }
}
