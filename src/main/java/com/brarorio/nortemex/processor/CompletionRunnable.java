/*
 * Runnable that, when executed, calls onComplete on the stored listener with a null path and a
 * zero frame count; kind 0, kind 1 and every other value all make this same call.
 */
package com.brarorio.nortemex.processor;

public final class CompletionRunnable implements Runnable {
    public final int kind;
    public final EffectProgressListener callback;

    public CompletionRunnable(EffectProgressListener callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.onComplete(null, 0);
                break;
            case 1:
                callback.onComplete(null, 0);
                break;
            default:
                callback.onComplete(null, 0);
                break;
        }
    }
}
