/*
 * Shows the result of a GIF export in a dialog and can also play an animated preview through
 * native rendering. onCreateDialog inflates the preview layout, and only when animationMode is
 * positive does it size a SurfaceView, attach a NativeSurfaceRender and start native rendering.
 * Each of the six buttons gets a GifPreviewClickListener whose index selects its action. Native
 * progress reports arrive on progressCallBack and are posted to the main handler as a
 * ResultUiTask. Cancel and dismiss both lead to exitGif, where exitCalled lets the native GIF
 * process and the surface render be stopped at most once.
 */
package com.brarorio.nortemex.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.floatview.ResultUiTask;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.render.NativeSurfaceRender;

import publish.SwitchConfig;
import app.ui.dialogs.GifPreviewClickListener;


import kotlin.jvm.internal.Intrinsics;

public final class GifPreviewDialogFragment extends DialogFragment implements NorteMexNative.IProgressCallBack {

    /**
     * Created by the no-argument Handler constructor, so it posts to the looper of the thread that
     * built the fragment; progressCallBack uses it to move progress updates onto that thread.
     */
    public final Handler mainHandler;

    public int scale;
    public int loopCount;
    public float aspectRatio;

    public ObjectActionInfo[] actionInfos;
    /** Render settings ObjectAnimateMenu passes to glDrawObjectsTrack; the Live Photo job reuses them as quality, delay, background and scale. */
    public int actionIndex;
    public int frameIndex;
    public int frameCount;
    public float zoomScale;
    public String filePath;

    public int animationMode;
    public int exportType;

    public TextView savedTitleText;
    public TextView fileSizeText;
    public ImageView previewImage;
    public Button publishButton;
    public SurfaceView surfaceView;

    public NativeSurfaceRender surfaceRender;
    /**
     * Volatile, so a write from one thread is seen by reads on another without locking.
     */
    public volatile boolean rendering;

    /**
     * Compared with Intrinsics.areEqual against TRUE, so a null value counts as not yet exited.
     */
    public Boolean exitCalled;
    /**
     * Read only by updatePublishVisibility; as with exitCalled, null behaves like FALSE.
     */
    public Boolean publishAllowed;

    public GifPreviewDialogFragment() {
        mainHandler = new Handler();
        scale = 1;
        loopCount = 1;
        aspectRatio = 1.0f;
        exitCalled = Boolean.FALSE;
        publishAllowed = Boolean.FALSE;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onCancel(dialog);
        exitGif();
    }

    public final void exitGif() {
        // The native GIF process is stopped only once, whether cancelled or dismissed
        if (Intrinsics.areEqual(exitCalled, Boolean.TRUE)) {
            return;
        }
        exitCalled = Boolean.TRUE;
        NorteMexNative.exitGifProcess();
        stopSurfaceRender();
    }

    /**
     * Does nothing unless the surface view exists and is visible. Because the last step hides the
     * view, a second call fails that check and returns at once. It stops native rendering, then
     * unhooks the render from the holder, then hides the view. Any exception is printed and
     * swallowed, so exitGif still completes.
     */
    public final void stopSurfaceRender() {
        SurfaceView targetSurfaceView = surfaceView;
        if (targetSurfaceView != null && targetSurfaceView.getVisibility() == View.VISIBLE) {
            try {
                NativeSurfaceRender targetSurfaceRender = surfaceRender;
                if (targetSurfaceRender != null) {
                    Log.i("EglSample", "onStop()");
                    // nativeOnStop is static; the instance check only limits the call to the case
                    // where onCreateDialog created a render, which pairs it with nativeOnStart
                    // there.
                    NativeSurfaceRender.nativeOnStop();
                }
                SurfaceView targetSurfaceView2 = surfaceView;
                if (targetSurfaceView2 != null) {
                    SurfaceHolder holder = targetSurfaceView2.getHolder();
                    if (holder != null) {
                        holder.removeCallback(surfaceRender);
                    }
                }
                SurfaceView targetSurfaceView3 = surfaceView;
                if (targetSurfaceView3 != null) {
                    targetSurfaceView3.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onDismiss(dialog);
        exitGif();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(inflater, "getLayoutInflater(...)");
        View dialogView = inflater.inflate(R.layout.dialog_gif_preview, null);
        Intrinsics.checkNotNull(dialogView);

        savedTitleText = dialogView.findViewById(R.id.tv_gif_title_file_saved);
        TextView savedPathText = dialogView.findViewById(R.id.tv_gif_title_file_saved_path);
        fileSizeText = dialogView.findViewById(R.id.tv_gif_file_size);
        previewImage = dialogView.findViewById(R.id.gif_preview);

        // With animationMode of zero or below, surfaceView and surfaceRender stay null and
        // stopSurfaceRender never touches native rendering.
        if (animationMode > 0) {
            surfaceView = dialogView.findViewById(R.id.animte_preview_surfaceview);
            float dp256 = getResources().getDimension(R.dimen.dp256);
            Context requireContext = requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
            DisplayMetrics displayMetrics = requireContext.getResources().getDisplayMetrics();
            // Preview surface keeps the screen's aspect ratio at a fixed height
            float surfaceWidth = ((float) displayMetrics.widthPixels / displayMetrics.heightPixels) * dp256;
            View targetSurfaceView = surfaceView;
            ViewGroup.LayoutParams layoutParams = null;
            if (targetSurfaceView != null) {
                layoutParams = targetSurfaceView.getLayoutParams();
            }
            if (layoutParams != null) {
                // The cast truncates. For example, a 1080 by 2400 screen and a dp256 of 768 px
                // give 0.45 × 768 = 345.6, so the width is 345.
                layoutParams.width = (int) surfaceWidth;
            }
            View targetSurfaceView2 = surfaceView;
            if (targetSurfaceView2 != null) {
                targetSurfaceView2.setLayoutParams(layoutParams);
            }

            surfaceRender = new NativeSurfaceRender();
            SurfaceView targetSurfaceView3 = surfaceView;
            if (targetSurfaceView3 != null) {
                SurfaceHolder holder = targetSurfaceView3.getHolder();
                if (holder != null) {
                    // Registering the render as the holder's callback lets it follow the surface's
                    // lifecycle; stopSurfaceRender removes the same object.
                    holder.addCallback(surfaceRender);
                }
            }
            NativeSurfaceRender targetSurfaceRender = surfaceRender;
            if (targetSurfaceRender != null) {
                Log.i("EglSample", "onStart()");
                NativeSurfaceRender.nativeOnStart();
            }
        }

        Button btnGif = dialogView.findViewById(R.id.btn_gif);
        Button btnLivephoto = dialogView.findViewById(R.id.btn_livephoto);
        Button btnShare = dialogView.findViewById(R.id.btn_share);
        Button btnDelete = dialogView.findViewById(R.id.btn_delete);
        ImageButton btnClose = dialogView.findViewById(R.id.imgbtn_close);
        publishButton = dialogView.findViewById(R.id.btn_publish);
        Button targetPublishButton = publishButton;
        if (targetPublishButton != null) {
            // The index passed with this fragment tells the shared listener class which action to
            // run; 0 is publish.
            targetPublishButton.setOnClickListener(new GifPreviewClickListener(this, 0));
        }
        // Visibility is computed once here. If publishAllowed or SwitchConfig.uploadEnabled
        // changes later, call this again.
        updatePublishVisibility();

        // Indices 1 to 5 go to close, GIF, Live Photo, delete and share in that order; changing an
        // index changes which action the button triggers.
        btnClose.setOnClickListener(new GifPreviewClickListener(this, 1));

        btnGif.setOnClickListener(new GifPreviewClickListener(this, 2));

        btnLivephoto.setOnClickListener(new GifPreviewClickListener(this, 3));

        btnDelete.setOnClickListener(new GifPreviewClickListener(this, 4));

        btnShare.setOnClickListener(new GifPreviewClickListener(this, 5));

        builder.setView(dialogView);
        return builder.create();
    }

    public final void updatePublishVisibility() {
        Button targetPublishButton = publishButton;
        if (targetPublishButton == null) {
            return;
        }
        // Publishing is offered only when allowed for this export and uploads are enabled
        int v = 8;
        if (Intrinsics.areEqual(publishAllowed, Boolean.TRUE) && SwitchConfig.INSTANCE.getUploadEnabled()) {
            v = 0;
        }
        targetPublishButton.setVisibility(v);
    }

    @Override
    public void progressCallBack(int progress) {
        // Native code may call this from a worker thread, so the UI work is posted instead of run
        // here. The final argument is 1 here and 2 in the HEIC dialog.
        mainHandler.post(new ResultUiTask(this, progress, 1));
    }
}
