/*
 * Turns a click in the whiteboard result dialog into one action on its fragment, reading the busy
 * flag, file path and format from the fragment at click time instead of holding copies. Export
 * hands a DispatchTask built from the fragment and path to RewardGate together with the host
 * activity. Publishing goes straight to PublishGateway. Both closing branches dismiss only while
 * the fragment is still added.
 */
package app.handlers;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment;

import app.core.DispatchTask;
import app.reward.RewardGate;
import app.reward.ImageFormat;
import publish.PublishGateway;
import kotlin.jvm.internal.Intrinsics;

/**
 * The action field picks the behaviour: 0 exports, 1 publishes, 2 deletes then closes, and any
 * other value closes.
 */
public final class WhiteboardResultClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor, so a given listener always takes the same branch of onClick.
     */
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
                // export task goes through RewardGate with the activity and format.
                if (!instance.getBusy()) {
                    final String filePath = instance.getFilePath();
                    if (filePath != null) {
                        // requireActivity throws IllegalStateException when the fragment is not
                        // attached, so export needs an attached fragment.
                        FragmentActivity activity = instance.requireActivity();
                        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
                        RewardGate.INSTANCE.runIfRewarded(activity, instance.getFormat(), new DispatchTask(instance, filePath, 11));
                    }
                }

                return;
            case 1:
                // Unlike export, publishing ignores the busy flag; a null path makes the click do
                // nothing.
                final String filePath = instance.getFilePath();
                if (filePath != null) {
                    // MP4 goes to publishVideo; every other format goes to publish, whose flag is
                    // true only for GIF.
                    if (instance.getFormat() == ImageFormat.MP4) {
                        String publishTag = instance.getString(R.string.publish_tag_whiteboard);
                        Intrinsics.checkNotNullExpressionValue(publishTag, "getString(...)");
                        PublishGateway.INSTANCE.publishVideo(filePath, publishTag, null);
                    } else {
                        String publishTag = instance.getString(R.string.publish_tag_whiteboard);
                        Intrinsics.checkNotNullExpressionValue(publishTag, "getString(...)");
                        PublishGateway.INSTANCE.publish(filePath, publishTag, instance.getFormat() == ImageFormat.GIF, null);
                    }
                }

                return;
            case 2:
                // Deletion runs before the isAdded check, so files are removed even when the
                // fragment is already detached.
                instance.deleteFiles();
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
