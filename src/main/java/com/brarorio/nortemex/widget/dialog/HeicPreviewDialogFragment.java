/*
 * Shows the result of a HEIC export in a dialog with close, done, delete and share buttons. Each
 * button gets a HeicPreviewClickListener whose index selects its action. Native progress reports
 * arrive on progressCallBack and go to a ResultUiTask on the handler's thread. Cancel and dismiss
 * both exit the native HEIC process, with exitCalled making that happen at most once.
 */
package com.brarorio.nortemex.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.floatview.ResultUiTask;

import app.ui.dialogs.HeicPreviewClickListener;


import kotlin.jvm.internal.Intrinsics;

public final class HeicPreviewDialogFragment extends DialogFragment implements NorteMexNative.IProgressCallBack {

    /**
     * Built with the no-argument constructor, so updates are posted to the looper of the thread
     * that created the fragment.
     */
    public final Handler uiHandler;

    public TextView savedTitleText;
    public TextView fileSizeText;
    /** The exported .heic file the dialog shows; the delete button removes it. */
    public String filePath;

    /**
     * Shared by onCancel and onDismiss; a cancelled dialog is also dismissed, so both run and only
     * the first one calls native code.
     */
    public Boolean exitCalled;

    public Boolean dismissed;
    /** Set by floatview.ResultUiTask once the HEIC is written. */
    public boolean previewReady;

    public HeicPreviewDialogFragment() {
        uiHandler = new Handler();
        exitCalled = Boolean.FALSE;
        dismissed = Boolean.FALSE;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onCancel(dialog);
        // Comparing against TRUE makes a null flag count as not yet exited.
        if (Intrinsics.areEqual(exitCalled, Boolean.TRUE)) {
            return;
        }
        exitCalled = Boolean.TRUE;
        NorteMexNative.exitHeicProcess();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onDismiss(dialog);
        if (Intrinsics.areEqual(exitCalled, Boolean.TRUE)) {
            return;
        }
        exitCalled = Boolean.TRUE;
        NorteMexNative.exitHeicProcess();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(inflater, "getLayoutInflater(...)");
        View dialogView = inflater.inflate(R.layout.dialog_heic_preview, null);
        Intrinsics.checkNotNull(dialogView);

        savedTitleText = dialogView.findViewById(R.id.tv_heic_title_file_saved);
        TextView savedPathText = dialogView.findViewById(R.id.tv_heic_title_file_saved_path);
        fileSizeText = dialogView.findViewById(R.id.tv_heic_file_size);
        ImageView previewImage = dialogView.findViewById(R.id.heic_preview);
        Button doneButton = dialogView.findViewById(R.id.btn_heic_done);
        Button shareButton = dialogView.findViewById(R.id.btn_heic_share);
        Button deleteButton = dialogView.findViewById(R.id.btn_heic_delete);
        ImageButton btnClose = dialogView.findViewById(R.id.imgbtn_heic_close);

        // Indices 0 to 3 go to close, done, delete and share in that order.
        btnClose.setOnClickListener(new HeicPreviewClickListener(this, 0));

        doneButton.setOnClickListener(new HeicPreviewClickListener(this, 1));

        deleteButton.setOnClickListener(new HeicPreviewClickListener(this, 2));

        shareButton.setOnClickListener(new HeicPreviewClickListener(this, 3));

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void progressCallBack(int progress) {
        // Native code may report from another thread, so the update is posted. The final argument
        // is 2 here and 1 in the GIF dialog.
        uiHandler.post(new ResultUiTask(this, progress, 2));
    }
}
