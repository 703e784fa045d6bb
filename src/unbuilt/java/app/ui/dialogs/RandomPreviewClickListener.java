/*
 * Handles clicks in the random preview dialog by a fixed action code. Code 0 closes the dialog.
 * Code 1 confirms and hands the file name and format to the fragment's confirm callback. Code 2
 * confirms and saves to the gallery, and any other code publishes the file. Each branch finishes
 * with dismissAllowingStateLoss, so the dialog closes even after a failed upload.
 */
package app.ui.dialogs;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.q_2;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.processor.ExportFormat;
import com.brarorio.nortemex.widget.dialog.RandomPreviewDialogFragment;

import app.publish.PublishManager;
import j5.a_2;
import j5.p_2;
import k5.g;
import k5.h_2;

public final class RandomPreviewClickListener implements View.OnClickListener {
    public final int action;
    public final RandomPreviewDialogFragment fragment;

    public RandomPreviewClickListener(RandomPreviewDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RandomPreviewDialogFragment instance = this.fragment;
        switch (this.action) {
            case 0:
                g.e("this$0", instance);
                // dismissAllowingStateLoss lets the close go through even after the host has saved
                // its state.
                instance.dismissAllowingStateLoss();
                return;
            case 1:
                // confirmed is set before the preview is released and the callback runs.
                instance.confirmed = true;
                instance.releasePreview();
                final h_2 confirmCallback = instance.confirmCallback;
                if (confirmCallback != null) {
                    ((p_2) confirmCallback).invoke(instance.fileName, instance.format);
                }

                instance.dismissAllowingStateLoss();
                return;
            case 2:
                g.e("this$0", instance);
                instance.confirmed = true;
                instance.saveToGallery();
                instance.dismissAllowingStateLoss();
                return;
            default:
                // A tag stored on the fragment wins; otherwise MP4 gets the video tag and every
                // other format the random one.
                String publishTag = instance.publishTag;
                if (publishTag == null) {
                   publishTag = instance.getString(instance.format == ExportFormat.MP4 ? R.string.publish_tag_video : R.string.publish_tag_random);
                    g.d("getString(...)", publishTag);
                }

                final a_2 beforeUpload = instance.beforeUpload;
                final a_2 onUploadFailed = instance.onUploadFailed;
                q_2 publishCallback = new q_2(2, onUploadFailed);
                try {
                    // beforeUpload runs inside the try, so an exception from it takes the same
                    // failure path as a failed publish call.
                    if (beforeUpload != null) {
                        beforeUpload.invoke();
                    }

                    // Branches follow the enum's declaration order, so reordering ExportFormat
                    // changes what is published. Ordinal 2 appends the extension: a file name of
                    // abc is published as abc.jpg. Ordinals above 3 publish nothing yet still
                    // dismiss.
                    switch (instance.format.ordinal()) {
                        case 0: {
                            Handler handler = PublishManager.mainHandler;
                            PublishManager.publish(instance.fileName, publishTag, false, publishCallback);
                            break;
                        }
                        case 1: {
                            Handler handler = PublishManager.mainHandler;
                            PublishManager.publish(instance.fileName, publishTag, true, publishCallback);
                            break;
                        }
                        case 2: {
                            Handler handler = PublishManager.mainHandler;
                            PublishManager.publish(instance.fileName + ".jpg", publishTag, false, publishCallback);
                            break;
                        }
                        case 3: {
                            Handler handler = PublishManager.mainHandler;
                            PublishManager.publishVideo(instance.fileName, publishTag, publishCallback);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (onUploadFailed != null) {
                        onUploadFailed.invoke();
                    }

                    // requireContext throws once the fragment is detached, so the toast is guarded
                    // on its own and cannot stop the dismiss below.
                    try {
                        Toast.makeText(instance.requireContext(), R.string.upload_failed, 0).show();
                    } catch (Throwable ignored) {
                    }
                }

                instance.dismissAllowingStateLoss();
        }
    }
}
