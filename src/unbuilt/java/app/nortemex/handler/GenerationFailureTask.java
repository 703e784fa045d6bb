package app.nortemex.handler;

import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

/**
 * GIF / MP4 生成失败后的 UI 回调（关闭进度框并提示失败原因）。
 *
 * @see NorteMexActivity
 */
public final class GenerationFailureTask implements Runnable {

    /**
     * Kind 0 reports a GIF failure; any other value reports an MP4 failure.
     */
    public final int kind;
    public final NorteMexActivity activity;
    public final Exception error;

    public GenerationFailureTask(NorteMexActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Skip all UI work when savedState is set or the activity is finishing or
                // destroyed, so nothing touches a departing activity. The MP4 branch uses the same
                // guard.
                if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                    // 关闭进度框
                    activity.getProgressDialog().dismiss();
                    // 显示失败提示
                    Toast.makeText(activity, activity.getString(R.string.gif_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                    // 关闭进度框
                    activity.getProgressDialog().dismiss();
                    // 显示失败提示
                    Toast.makeText(activity, activity.getString(R.string.mp4_generation_failed, error.getMessage()), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
