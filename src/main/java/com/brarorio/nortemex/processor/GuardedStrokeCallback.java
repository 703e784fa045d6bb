/*
 * Wraps a stroke JSON callback and checks the token before forwarding each stroke chunk or error.
 * When the check finds a nonzero token, the call is dropped without notice.
 */
package com.brarorio.nortemex.processor;

import androidx.annotation.NonNull;

/**
 * Passes callbacks on to the delegate only while the token is zero.
 */
class GuardedStrokeCallback implements NativeStrokeStreamer$IStrokeJsonCallback {
    final long token;
    final NativeStrokeStreamer$IStrokeJsonCallback delegate;

    public GuardedStrokeCallback(long token, NativeStrokeStreamer$IStrokeJsonCallback delegate) {
        this.token = token;
        this.delegate = delegate;
    }

    private boolean cancelled() {
        // The check locks on the StrokeExecutors class, so it runs one at a time with any other
        // code that synchronizes on that same class.
        synchronized (StrokeExecutors.class) {
            return token != 0;
        }
    }

    @Override
    public void onStrokeJson(@NonNull String strokeJson, boolean done, boolean loop, float duration) {
        if (cancelled()) return;
        delegate.onStrokeJson(strokeJson, done, loop, duration);
    }

    @Override
    public void onError(@NonNull String message) {
        if (cancelled()) return;
        delegate.onError(message);
    }
}
