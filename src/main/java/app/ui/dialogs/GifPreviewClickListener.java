/*
 * Handles the buttons of the GIF preview dialog, selected by the int given at construction. The
 * actions cover publishing the file, closing, saving a GIF, building a Live Photo, deleting the
 * file, and a fallback close. Every closing path pairs exitGif with dismiss, in that order. The
 * save and Live Photo branches wrap their work in a GifPreviewRunnable and hand it to
 * RewardGate.runIfRewarded with a format. Those two branches do not dismiss the dialog themselves.
 */
package app.ui.dialogs;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.reward.ImageFormat;
import app.reward.RewardGate;
import app.core.DebugLogger;
import publish.PublishGateway;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class GifPreviewClickListener implements View.OnClickListener {
    public final int action;
    public final GifPreviewDialogFragment fragment;

    public GifPreviewClickListener(GifPreviewDialogFragment gifPreviewDialogFragment, int action) {
        this.action = action;
        this.fragment = gifPreviewDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        GifPreviewDialogFragment gifPreviewDialogFragment = this.fragment;
        switch (action) {
            case 0:
                String filePath = gifPreviewDialogFragment.filePath;
                // A null path skips publishing entirely.
                if (filePath != null) {
                    // A zero-length path is turned into null, so the following check also skips
                    // publishing for it.
                    if (filePath.length() <= 0) {
                        filePath = null;
                    }
                    if (filePath != null) {
                        Context context = gifPreviewDialogFragment.getContext();
                        String tag;
                        // The tag falls back to an empty string when the fragment has no context,
                        // for example when it is detached, or when getString yields null.
                        if (context == null || (tag = context.getString(R.string.publish_tag_animate)) == null) {
                            tag = "";
                        }
                        PublishGateway.INSTANCE.publish(filePath, tag, true, null);
                    }
                }
                break;
            case 1:
                gifPreviewDialogFragment.exitGif();
                gifPreviewDialogFragment.dismiss();
                break;
            case 2:
                FragmentActivity requireActivity = gifPreviewDialogFragment.requireActivity();
                Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
                // Action 1 of GifPreviewRunnable is its default branch: it records the export,
                // media-scans the file, shows a toast and closes the dialog.
                GifPreviewRunnable gifPreviewRunnable = new GifPreviewRunnable(gifPreviewDialogFragment, 1);
                RewardGate.INSTANCE.runIfRewarded(requireActivity, ImageFormat.GIF, gifPreviewRunnable);
                break;
            case 3:
                DebugLogger appLogger = DebugLogger.INSTANCE;
                ObjectActionInfo[] objectActionInfoArr = gifPreviewDialogFragment.actionInfos;
                // The log records the length of actionInfos, or the text null when that array is
                // unset.
                appLogger.writeLog("LP_BTN", "点击 Live Photo 按钮, objectActions=" + (objectActionInfoArr != null ? Integer.valueOf(objectActionInfoArr.length) : null));
                FragmentActivity requireActivity2 = gifPreviewDialogFragment.requireActivity();
                Intrinsics.checkNotNullExpressionValue(requireActivity2, "requireActivity(...)");
                // Action 0 of GifPreviewRunnable builds the Live Photo from the fragment's
                // actionInfos.
                GifPreviewRunnable gifPreviewRunnable2 = new GifPreviewRunnable(gifPreviewDialogFragment, 0);
                RewardGate.INSTANCE.runIfRewarded(requireActivity2, ImageFormat.LIVE_PHOTO, gifPreviewRunnable2);
                break;
            case 4:
                // The file is deleted before the dialog closes. The boolean result of delete is
                // ignored, so the dialog closes even if deletion fails.
                new File(gifPreviewDialogFragment.filePath).delete();
                gifPreviewDialogFragment.exitGif();
                gifPreviewDialogFragment.dismiss();
                break;
            // Any unlisted action behaves exactly like action 1.
            default:
                gifPreviewDialogFragment.exitGif();
                gifPreviewDialogFragment.dismiss();
                break;
        }
    }
}
