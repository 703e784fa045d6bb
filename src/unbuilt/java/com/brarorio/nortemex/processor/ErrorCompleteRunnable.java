/*
 * Posted to the main thread to report onComplete(null, 0). RandomStyleApplyTask uses kind 0 when
 * no frames came out and kind 1 after an exception, but run reads neither.
 */
package com.brarorio.nortemex.processor;

import com.brarorio.nortemex.home.StyleWorkshopActivity$executeRandomApply$1$1;

public final class ErrorCompleteRunnable implements Runnable {
    public final int kind;
    public final StyleWorkshopActivity$executeRandomApply$1$1 callback;

    public ErrorCompleteRunnable(StyleWorkshopActivity$executeRandomApply$1$1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.onComplete(null, 0);
    }
}
