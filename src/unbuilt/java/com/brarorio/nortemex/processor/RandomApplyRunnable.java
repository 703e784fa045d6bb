/*
 * Runnable that calls onComplete(null, 0) on the stored workshop listener whenever it runs; kind 0
 * and every other kind make that same call, on whichever thread executes it.
 */
package com.brarorio.nortemex.processor;

import com.brarorio.nortemex.home.StyleWorkshopActivity$executeRandomApply$1$1;

public final class RandomApplyRunnable implements Runnable {
    public final StyleWorkshopActivity$executeRandomApply$1$1 listener;
    public final int kind;

    public RandomApplyRunnable(StyleWorkshopActivity$executeRandomApply$1$1 listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                listener.onComplete(null, 0);
                break;
            default:
                listener.onComplete(null, 0);
                break;
        }
    }
}
