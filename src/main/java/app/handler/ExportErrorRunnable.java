/*
 * Reports a failed GIF export (kind 0) or MP4 export (any other kind) on the UI thread. It
 * dismisses the progress dialog and shows a short toast with the exception message, unless
 * savedState is set or the activity is finishing or destroyed. Unlike ConversionErrorRunnable, it
 * writes nothing to DebugLogger.
 */
package app.handler;

import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

public final class ExportErrorRunnable implements Runnable {
    public final int kind;
    public final NorteMexActivity activity;
    public final Exception error;

    public ExportErrorRunnable(NorteMexActivity activity, Exception e, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = e;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Throwable error = this.error;
        NorteMexActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.progressDialog().dismiss();
                        // A null message is formatted into the string as "null".
                        Toast.makeText(activity, activity.getString(R.string.gif_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            default:
                {
                    // The MP4 branch matches the GIF branch except for the message resource.
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.progressDialog().dismiss();
                        Toast.makeText(activity, activity.getString(R.string.mp4_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
    }
}
