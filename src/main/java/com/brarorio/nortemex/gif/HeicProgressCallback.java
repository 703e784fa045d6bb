package com.brarorio.nortemex.gif;

import com.brarorio.nortemex.NorteMexNative;

import app.nortemex.handler.ProgressCallback;

/**
 * Forwards native progress to the ProgressCallback as (frame, total). The total is captured once
 * at construction and never updated.
 */
public final class HeicProgressCallback implements NorteMexNative.IProgressCallBack {
    public final ProgressCallback $callback;
    public final int $totalFrames;

    public HeicProgressCallback(ProgressCallback progressCallback, int i) {
        this.$callback = progressCallback;
        this.$totalFrames = i;
    }

    @Override // com.brarorio.nortemex.NorteMexNative.IProgressCallBack
    public void progressCallBack(int frame) {
        this.$callback.invoke(Integer.valueOf(frame), Integer.valueOf(this.$totalFrames));
    }
}
