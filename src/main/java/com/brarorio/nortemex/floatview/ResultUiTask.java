/*
 * Carries one UI update, chosen by an action code, to whichever thread runs it, and applies it to
 * the component held in target. Action 0 shows a toast from FloatingWindowService. Action 1
 * reports GIF generation progress or its result to a GifPreviewDialogFragment, and every other
 * code does the same for a HeicPreviewDialogFragment. For action 0 the argument is a string
 * resource id; for the dialogs it is a progress or status value. The action must match the
 * target's runtime type, or the cast throws ClassCastException.
 */
package com.brarorio.nortemex.floatview;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;
import com.brarorio.nortemex.widget.dialog.HeicPreviewDialogFragment;

import pl.droidsonroids.gif.GifDrawable;

import app.core.StorageUtil;

import java.util.Objects;

public final class ResultUiTask implements Runnable {

    public final int action;
    public final int argument;
    /**
     * Typed as ComponentCallbacks so one field can hold either the service or a dialog fragment;
     * run casts it back according to action.
     */
    public final ComponentCallbacks target;

    public ResultUiTask(ComponentCallbacks target, int argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int i = action;
        int arg1 = argument;
        ComponentCallbacks t = target;
        switch (i) {
            // Here argument goes to Toast.makeText as a string resource id, not as a count.
            case 0: {
                // message
                Toast.makeText((FloatingWindowService) t, arg1, Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                GifPreviewDialogFragment f = (GifPreviewDialogFragment) t;
                // Objects.equals treats a null exitCalled as not exiting. Once it is TRUE, the
                // update is dropped so a closing dialog is not touched.
                if (Objects.equals(f.exitCalled, Boolean.TRUE)) {
                    return;
                }
                // A negative value means failure, zero means no animation, 1 to animationMode is
                // progress, and anything above is completion. With animationMode 30, an argument
                // of 12 shows "12/30" and 31 reaches the success branch.
                if (arg1 < 0) {
                    // error code
                    Toast.makeText(f.getContext(), "generate failed", Toast.LENGTH_SHORT).show();
                } else if (arg1 == 0) {
                    if (f.fileSizeText != null) {
                        f.fileSizeText.setText(f.getString(R.string.gif_preview_failed_no_animate));
                    }
                } else if (arg1 <= f.animationMode) {
                    if (f.fileSizeText != null) {
                        f.fileSizeText.setText(arg1 + "/" + f.animationMode);
                    }
                } else {
                    // success
                    f.publishAllowed = true;
                    f.updatePublishVisibility();
                    if (f.savedTitleText != null) {
                        Context context = f.getContext();
                        // If the fragment has no context, requireNonNull throws a
                        // NullPointerException here rather than passing null to getString.
                        Objects.requireNonNull(context);
                        f.savedTitleText.setText(context.getString(R.string.gif_previewing));
                    }
                    if (f.fileSizeText != null) {
                        Context context = f.getContext();
                        Objects.requireNonNull(context);
                        f.fileSizeText.setText(context.getString(R.string.file_size_as) + StorageUtil.formatFileSize(f.filePath));
                    }
                    String path = f.filePath;
                    // Without a file path only the texts change; the toast, the render stop and
                    // the preview image all need the generated file.
                    if (path != null && path.length() != 0) {
                        Toast.makeText(f.getContext(), R.string.gif_generate_succeed, Toast.LENGTH_SHORT).show();
                        // The surface render is stopped before the image view is shown and given
                        // the decoded GIF.
                        f.stopSurfaceRender();
                        if (f.previewImage != null) {
                            f.previewImage.setVisibility(View.VISIBLE);
                        }
                        try {
                            String str = f.filePath;
                            Objects.requireNonNull(str);
                            GifDrawable gifDrawable = new GifDrawable(str);
                            if (f.previewImage != null) {
                                f.previewImage.setImageDrawable(gifDrawable);
                            }
                            gifDrawable.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The image view was already made visible above, so on a decode
                            // failure it stays visible without the new drawable.
                            Toast.makeText(f.getContext(), R.string.gif_generate_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default: {
                HeicPreviewDialogFragment f = (HeicPreviewDialogFragment) t;
                if (Objects.equals(f.exitCalled, Boolean.TRUE)) {
                    return;
                }
                // Unlike the GIF branch there is no upper bound here, so any positive argument is
                // treated as success.
                if (arg1 < 0) {
                    // error code
                    Toast.makeText(f.getContext(), "HEIC generate failed", Toast.LENGTH_SHORT).show();
                } else if (arg1 == 0) {
                    if (f.fileSizeText != null) {
                        f.fileSizeText.setText(f.getString(R.string.heic_preview_failed_no_animate));
                    }
                } else if (arg1 <= 0) {
                    if (f.fileSizeText != null) {
                        f.fileSizeText.setText(arg1 + "/" + 0);
                    }
                } else {
                    // success
                    f.previewReady = true;
                    // Success only sets previewReady and the texts; HEIC gets no preview image and
                    // no success toast.
                    if (f.savedTitleText != null) {
                        Context context = f.getContext();
                        Objects.requireNonNull(context);
                        f.savedTitleText.setText(context.getString(R.string.heic_previewing));
                    }
                    if (f.fileSizeText != null) {
                        Context context = f.getContext();
                        Objects.requireNonNull(context);
                        f.fileSizeText.setText(context.getString(R.string.file_size_as) + StorageUtil.formatFileSize(f.filePath));
                    }
                }
                break;
            }
        }
    }
}
