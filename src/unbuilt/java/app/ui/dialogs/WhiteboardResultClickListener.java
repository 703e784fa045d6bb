package app.ui.dialogs;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment;

import app.dispatch.TaskRunnable;
import app.export.RewardUtils;
import app.export.SaveFormat;
import app.publish.PublishManager;
import k5.g;

/**
 * The action field picks the behaviour: 0 exports, 1 publishes, 2 shares then closes, and any
 * other value closes.
 */
public final class WhiteboardResultClickListener implements View.OnClickListener {
    public final int action;
    public final WhiteboardResultDialogFragment fragment;

    public WhiteboardResultClickListener(WhiteboardResultDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        WhiteboardResultDialogFragment instance = this.fragment;
        switch (this.action) {
            case 0:
                // Export is ignored while a save is in progress or when no file path is set. The
                // export task goes through RewardUtils with the activity and format.
                if (!instance.saving) {
                    final String filePath = instance.filePath;
                    if (filePath != null) {
                        FragmentActivity activity = instance.requireActivity();
                        g.d("requireActivity(...)", activity);
                        RewardUtils.requireRewardedExport(activity, instance.format, new TaskRunnable(14, instance, filePath));
                    }
                }

                return;
            case 1:
                final String filePath = instance.filePath;
                if (filePath != null) {
                    // MP4 is published as video. Other formats are passed the flag true only for
                    // GIF. No callback is given, so the result is not reported back here.
                    if (instance.format == SaveFormat.MP4) {
                        Handler handler = PublishManager.mainHandler;
                        String publishTag = instance.getString(R.string.publish_tag_whiteboard);
                        g.d("getString(...)", publishTag);
                        PublishManager.publishVideo(filePath, publishTag, null);
                    } else {
                        Handler handler = PublishManager.mainHandler;
                        String publishTag = instance.getString(R.string.publish_tag_whiteboard);
                        g.d("getString(...)", publishTag);
                        PublishManager.publish(filePath, publishTag, instance.format == SaveFormat.GIF, null);
                    }
                }

                return;
            case 2:
                instance.shareWhiteboard();
                // Dismissal is attempted only while the fragment is still added.
                if (instance.isAdded()) {
                    instance.dismiss();
                }

                return;
            default:
                if (instance.isAdded()) {
                    instance.dismiss();
                }
        }
    }
}
