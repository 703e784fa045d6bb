package com.brarorio.nortemex.processor;

import java.util.concurrent.ExecutorService;

/**
 * Wraps a callback and forwards each call only when the captured token is zero; otherwise the call
 * is dropped without notice.
 */
class NativeStrokeStreamer$1 implements NativeStrokeStreamer$IStrokeJsonCallback {
    final long val$myToken;
    final NativeStrokeStreamer$IStrokeJsonCallback val$callback;

    public NativeStrokeStreamer$1(long j, NativeStrokeStreamer$IStrokeJsonCallback iStrokeJsonCallback) {
        val$myToken = j;
        val$callback = iStrokeJsonCallback;
    }

    @Override
    // com.brarorio.nortemex.processor.NativeStrokeStreamer.IStrokeJsonCallback
    public void onError(String str) {
        long j = val$myToken;
        ExecutorService executorService = WorkerExecutorHolder.executor;
        boolean current;
        // The token is checked under the WorkerExecutorHolder class lock, but the forward runs
        // after the lock is released.
        synchronized (WorkerExecutorHolder.class) {
            current = j == 0L;
        }
        if (!current) {
            return;
        }
        val$callback.onError(str);
    }

    @Override
    // com.brarorio.nortemex.processor.NativeStrokeStreamer.IStrokeJsonCallback
    public void onStrokeJson(String str, boolean z, boolean z2, float f) {
        long myToken = this.val$myToken;
        ExecutorService executorService = WorkerExecutorHolder.executor;
        boolean current;
        synchronized (WorkerExecutorHolder.class) {
            current = myToken == 0L;
        }
        if (!current) {
            return;
        }
        val$callback.onStrokeJson(str, z, z2, f);
    }
}
