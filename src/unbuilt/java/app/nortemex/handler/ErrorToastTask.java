/*
 * Failure callback for Live Photo (kind 0) and HEIC (any other kind) generation on
 * NorteMexActivity. When the activity is still usable it closes the progress dialog, logs the
 * error under a kind-specific tag, exports the debug log, and shows a toast built from the error
 * message.
 */
package app.nortemex.handler;

import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

import app.core.DebugLogger;

/**
 * Live Photo / HEIC 生成失败后的 UI 回调：记录异常并弹 Toast 提示失败原因。
 *
 * @see NorteMexActivity
 */
public final class ErrorToastTask implements Runnable {

    public final int kind;
    public final NorteMexActivity activity;
    /**
     * Its getMessage() fills the toast text; a throwable with no message supplies null to
     * getString.
     */
    public final Throwable error;

    public ErrorToastTask(NorteMexActivity activity, Throwable error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // When savedState is set or the activity is finishing or destroyed, the task
                // returns before anything runs, including logging, so the failure is not recorded
                // then.
                if (activity.savedState || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // 关闭进度框
                activity.getProgressDialog().dismiss();
                // 记录异常并导出调试日志
                DebugLogger logger = DebugLogger.INSTANCE;
                logger.logException("LIVEPHOTO", "Live Photo 生成异常", error);
                // Export follows logException, so it runs after this exception is logged.
                logger.exportDebugLog();
                // 显示失败提示
                Toast.makeText(activity, activity.getString(R.string.live_photo_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // Same guard as the Live Photo branch; the branches differ only in log tag,
                // message and string resource.
                if (activity.savedState || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // 关闭进度框
                activity.getProgressDialog().dismiss();
                // 记录异常并导出调试日志
                DebugLogger logger = DebugLogger.INSTANCE;
                logger.logException("HEIC", "HEIC 生成异常", error);
                logger.exportDebugLog();
                // 显示失败提示
                Toast.makeText(activity, activity.getString(R.string.heic_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
