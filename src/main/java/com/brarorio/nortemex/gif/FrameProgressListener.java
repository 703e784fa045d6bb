package com.brarorio.nortemex.gif;

import com.brarorio.nortemex.NorteMexNative;

import app.nortemex.handler.ProgressCallback;

/**
 * Adapts native frame progress to a ProgressCallback. Each reported frame is paired with the total
 * that was fixed when this adapter was built.
 */
public final class FrameProgressListener implements NorteMexNative.IProgressCallBack {
    public final ProgressCallback $callback;
    public final int $totalFrames;

    public FrameProgressListener(ProgressCallback progressCallback, int i) {
        this.$callback = progressCallback;
        this.$totalFrames = i;
    }

    @Override // com.brarorio.nortemex.NorteMexNative.IProgressCallBack
    public void progressCallBack(int frame) {
        // The total does not change with later progress.
        this.$callback.invoke(Integer.valueOf(frame), Integer.valueOf(this.$totalFrames));
    }
}
