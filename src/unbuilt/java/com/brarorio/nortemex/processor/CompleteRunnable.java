/*
 * When run, this reports a completion with no path and zero frames to the listener it was built
 * with. The kind value is stored, but run does not read it.
 */
package com.brarorio.nortemex.processor;

import com.brarorio.nortemex.home.MotionStudioActivity$generate$1$2;

public final class CompleteRunnable implements Runnable {
    public final int kind;
    public final MotionStudioActivity$generate$1$2 listener;

    public CompleteRunnable(MotionStudioActivity$generate$1$2 listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onComplete(null, 0);
    }
}
