/*
 * Reports a failed Live Photo export (kind 0) or HEIC export (any other kind) on the UI thread.
 * When the activity is still usable, it dismisses the progress dialog, logs the throwable through
 * DebugLogger under a per-format tag, and shows a short toast with the error message.
 * ExportRunnable2 posts it through runOnUiThread with kind 0 or 1.
 */
package app.handler;

import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import app.core.DebugLogger;

public final class ConversionErrorRunnable implements Runnable {
    public final int kind;
    public final NorteMexActivity activity;
    public final Throwable error;

    public ConversionErrorRunnable(NorteMexActivity activity, Throwable error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Throwable error = this.error;
        NorteMexActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    // When savedState is set or the activity is finishing or destroyed, nothing is
                    // dismissed or shown, and the error is not logged either.
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.progressDialog().dismiss();
                        DebugLogger logger = DebugLogger.INSTANCE;
                        logger.logException("LIVEPHOTO", "Live Photo \u751f\u6210\u5f02\u5e38", error);
                        Toast.makeText(activity, activity.getString(R.string.live_photo_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            default:
                {
                    // Same guard as the Live Photo branch; only the log tag and the message
                    // resource differ.
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.progressDialog().dismiss();
                        DebugLogger logger = DebugLogger.INSTANCE;
                        logger.logException("HEIC", "HEIC \u751f\u6210\u5f02\u5e38", error);
                        Toast.makeText(activity, activity.getString(R.string.heic_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
    }
}
