/*
 * Wraps a style image callback. Each result goes to the delegate first, and then the first result
 * seen through the shared reported flag is logged as a style_generate duration measured from
 * startTime.
 */
package com.brarorio.nortemex.processor;

import android.os.SystemClock;

import analytics.Analytics;
import analytics.AnalyticsEvents;

import java.util.concurrent.atomic.AtomicBoolean;

/** Forwards the styled image and reports the first result with its duration to analytics. */
public final class EffectImageCallback implements ImageStyleEffector$IStyleImageCallback {
    public final ImageStyleEffector$IStyleImageCallback delegate;
    public final AtomicBoolean reported;
    public final AtomicBoolean cancelled;
    public final long startTime;

    public EffectImageCallback(ImageStyleEffector$IStyleImageCallback delegate,
                               AtomicBoolean reported, AtomicBoolean cancelled,
                               long startTime) {
        this.delegate = delegate;
        this.reported = reported;
        this.cancelled = cancelled;
        this.startTime = startTime;
    }

    @Override
    public final void onImageStyle(String encoded) {
        // A null or empty string counts as a failed result for analytics; the delegate still
        // receives it unchanged.
        boolean ok = encoded != null && !encoded.isEmpty();
        delegate.onImageStyle(encoded);
        // compareAndSet lets only one call log, even across threads or other callbacks that share
        // the same flag.
        if (reported.compareAndSet(false, true)) {
            // Cancellation is reported only for a non-empty result; a failed result reports false
            // whatever cancelled holds.
            boolean cancel = ok && cancelled.get();
            String params = AnalyticsEvents.resultLabel(ok, cancel);
            // startTime must come from SystemClock.elapsedRealtime for this difference to be a
            // duration; for example, 12500 minus 10000 gives 2500 ms.
            int durMs = (int) (SystemClock.elapsedRealtime() - startTime);
            Analytics.logDuration("style_generate", durMs, params);
        }
    }
}
