/*
 * Creates threads whose name and settings depend on kind: 0 gives EffectImage, 1 a daemon
 * ConvertImageToStrokes thread, 2 RandomStyleAnimator, and any other value a minimum-priority
 * AnalyticsIo thread.
 */
package com.brarorio.nortemex.processor;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (kind) {
            case 0:
                return new Thread(r, "EffectImage");
            case 1: {
                Thread t = new Thread(r, "ConvertImageToStrokes");
                // Daemon status lets the JVM exit without waiting for a running stroke conversion.
                t.setDaemon(true);
                return t;
            }
            case 2:
                return new Thread(r, "RandomStyleAnimator");
            default: {
                Thread t = new Thread(r, "AnalyticsIo");
                t.setPriority(java.lang.Thread.MIN_PRIORITY);
                return t;
            }
        }
    }
}
