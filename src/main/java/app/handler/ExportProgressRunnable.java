/*
 * Applies one export progress report on the UI thread. While done is below total, it updates the
 * progress dialog. Once done reaches or passes total, it dismisses the dialog and opens the result
 * dialog for the output path as HEIC, GIF or MP4. Each kind does nothing when savedState is set or
 * the activity is finishing or destroyed. The HEIC branch also logs whether the file exists and
 * its size, and deletes a marker file from the external files directory.
 */
package app.handler;

import com.brarorio.nortemex.activity.NorteMexActivity;
import app.reward.ImageFormat;
import app.core.DebugLogger;
import kotlin.jvm.internal.Ref;

import java.io.File;
import java.io.Serializable;

/**
 * Handles export progress on the UI thread. Kinds 0 (HEIC) and 1 (GIF) take a Ref.ObjectRef holding
 * the path; any other kind (MP4) takes the path as a String.
 */
public final class ExportProgressRunnable implements Runnable {
    public final int kind;
    public final NorteMexActivity activity;
    public final int done;
    public final int total;
    /**
     * run casts this per kind, so passing a holder where a String is expected, or the reverse,
     * throws ClassCastException.
     */
    public final Serializable payload;

    public ExportProgressRunnable(NorteMexActivity activity, int done, int total, Serializable extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.done = done;
        this.total = total;
        this.payload = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    Ref.ObjectRef outPath = (Ref.ObjectRef) this.payload;
                    NorteMexActivity activity = this.activity;
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        int done = this.done;
                        int total = this.total;
                        // For example, done 3 and total 10 update the bar, while done 10 and total
                        // 10 finish. A total of 0 goes straight to completion because 0 < 0 is
                        // false.
                        if (done < total) {
                            activity.progressDialog().updateProgress(done, total);
                        } else {
                            activity.progressDialog().dismiss();
                            // outPath.element must hold a String by now; a null element makes the
                            // File constructor throw.
                            File file = new File((String) outPath.element);
                            DebugLogger logger = DebugLogger.INSTANCE;
                            // Existence and size are read separately for the written log and the
                            // on-screen log.
                            logger.writeLog("HEIC",
                                    "\u2464 \u7f16\u7801\u5b8c\u6210\u56de\u8c03\uff0c\u6587\u4ef6\u5b58\u5728="
                                    + file.exists() + " \u5927\u5c0f=" + file.length() + " \u8def\u5f84=" + outPath.element);
                            logger.showLog("HEIC",
                                    "HEIC\u2464 \u5b8c\u6210 \u5b58\u5728=" + file.exists() + " \u5927\u5c0f="
                                    + file.length());
                            try {
                                // The marker is removed only once encoding has reported
                                // completion. Any failure here is swallowed, so the result dialog
                                // below still opens.
                                new File(activity.getExternalFilesDir(null), "heic_crash_marker").delete();
                            } catch (Throwable e) {
                                // 删除标记文件失败可忽略
                            }
                            activity.showResultDialog((String) outPath.element, ImageFormat.HEIC);
                        }
                    }
                    return;
                }
            case 1:
                {
                    Ref.ObjectRef outPath = (Ref.ObjectRef) this.payload;
                    NorteMexActivity activity = this.activity;
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        int done = this.done;
                        int total = this.total;
                        if (done < total) {
                            activity.progressDialog().updateProgress(done, total);
                        } else {
                            activity.progressDialog().dismiss();
                            activity.showResultDialog((String) outPath.element, ImageFormat.GIF);
                        }
                    }
                    return;
                }
            default:
                {
                    // For MP4 the path arrives as a plain String, not as a holder.
                    String d2EncodePath = (String) this.payload;
                    NorteMexActivity activity = this.activity;
                    if (activity.savedState || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // Same threshold as the other kinds: below total only updates; otherwise the
                    // export is complete.
                    if (this.done < this.total) {
                        activity.progressDialog().updateProgress(this.done, this.total);
                        return;
                    } else {
                        activity.progressDialog().dismiss();
                        activity.showResultDialog(d2EncodePath, ImageFormat.MP4);
                        return;
                    }
                }
        }
    }
}
