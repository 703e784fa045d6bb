/*
 * Main-thread Runnable for PublishManager that shows one of two upload-failure toasts and then
 * reports false to the caller's callback, if there is one.
 */
package app.publish;

import android.content.Context;
import android.widget.Toast;

import com.brarorio.nortemex.R;

import kotlin.jvm.functions.Function1;

/** 主线程提示上传失败并回调 false：mode 0 为通用失败，其余为视频过大。 */
public final class FailureToastTask implements Runnable
{
    public final int mode;
    public final Context context;
    public final Function1<? super Boolean, ?> callback;

    public FailureToastTask(Context context, Function1<? super Boolean, ?> resultCallback, int mode) {
        this.mode = mode;
        this.context = context;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (mode) {
            // PublishManager posts mode 0 after a failed preparation in publish, and mode 1 when
            // publishVideo hits the size limit.
            case 0:
                Toast.makeText(this.context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                if (this.callback != null) this.callback.invoke(false);
                return;
            default:
                Toast.makeText(this.context, R.string.upload_video_too_large, Toast.LENGTH_SHORT).show();
                if (this.callback != null) this.callback.invoke(false);
                return;
        }
    }



}
