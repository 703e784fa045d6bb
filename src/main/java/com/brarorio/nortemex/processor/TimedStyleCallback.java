/*
 * Created by StyleEffectEngine.applyStyle, which shares the reported and maskFailed flags with it.
 * The caller always receives the path unchanged, and one analytics entry is written unless the
 * catch in applyStyle has already logged this run.
 */
package com.brarorio.nortemex.processor;

import android.os.SystemClock;

import analytics.Analytics;
import analytics.AnalyticsFilter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the caller's callback to time the native call and record the outcome.
 */
public final class TimedStyleCallback implements ImageStyleEffector.IStyleImageCallback {
    public final ImageStyleEffector.IStyleImageCallback callback;
    public final AtomicBoolean reported;
    public final AtomicBoolean maskFailed;
    public final long startTime;

    public TimedStyleCallback(ImageStyleEffector.IStyleImageCallback callback, AtomicBoolean reported, AtomicBoolean maskFailed,
                       long startTime) {
        this.callback = callback;
        this.reported = reported;
        this.maskFailed = maskFailed;
        this.startTime = startTime;
    }

    @Override
    public void onImageStyle(String path) {
        // A null or empty path counts as failure.
        boolean success = path != null && !path.isEmpty();
        callback.onImageStyle(path);
        // Forwarding comes first, so an exception from the caller's callback skips this record and
        // leaves reported false.
        if (reported.compareAndSet(false, true)) {
            // Example: a start at 1000 ms and a callback at 1450 ms record 450.
            int ms = (int) (SystemClock.elapsedRealtime() - startTime);
            // Degraded applies only to a success whose mask fetch returned null.
            boolean degraded = success && maskFailed.get();
            Analytics.record(ms, "style_generate",
                    AnalyticsFilter.statusOf(success, degraded));
        }
    }
}
