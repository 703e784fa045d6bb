/*
 * Wraps a stroke JSON callback and passes each error or stroke result on only when the token
 * captured at construction equals zero; otherwise the call is dropped.
 */
package com.brarorio.nortemex.processor;

class NativeStrokeStreamer$1 implements NativeStrokeStreamer$IStrokeJsonCallback {
    final long myToken;
    final NativeStrokeStreamer$IStrokeJsonCallback callback;

    public NativeStrokeStreamer$1(long myToken, NativeStrokeStreamer$IStrokeJsonCallback callback) {
        this.myToken = myToken;
        this.callback = callback;
    }

    @Override
    public void onError(String message) {
        boolean current;
        // The token check runs under the WorkerExecutorHolder class lock, and the wrapped callback
        // is called after the lock is released, so it never runs while the lock is held.
        synchronized (WorkerExecutorHolder.class) {
            current = myToken == 0L;
        }
        if (!current) {
            return;
        }
        callback.onError(message);
    }

    @Override
    public void onStrokeJson(String strokeJson, boolean done, boolean loop, float duration) {
        boolean current;
        synchronized (WorkerExecutorHolder.class) {
            current = myToken == 0L;
        }
        if (!current) {
            return;
        }
        callback.onStrokeJson(strokeJson, done, loop, duration);
    }
}
