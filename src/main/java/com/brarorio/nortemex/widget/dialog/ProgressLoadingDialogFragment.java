/*
 * Centered dialog with a progress bar and "completed/total" text; shouldCancel returns false.
 * setupViews caches both views, and updateProgress writes them, with setProgress forwarding to it.
 */
package com.brarorio.nortemex.widget.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarorio.nortemex.R;

public final class ProgressLoadingDialogFragment extends BaseDialogFragment {

    public ProgressBar progressBar;
    public TextView progressText;

    @Override
    public final int getLayoutResId() { return R.layout.progress_loading; }

    @Override
    public final void setupViews(View root) {
        progressBar = root.findViewById(R.id.progress_bar);
        progressText = root.findViewById(R.id.progress_text);
    }

    @Override
    public final int getGravity() { return Gravity.CENTER; }

    @Override
    public final boolean shouldCancel() { return false; }

    public final void updateProgress(int completed, int total) {
        // The percentage uses integer division, so 3 of 8 gives 37. A total of 0 throws
        // ArithmeticException.
        if (progressBar != null) progressBar.setProgress(completed * 100 / total);
        if (progressText != null) progressText.setText(completed + "/" + total);
    }

    /** Same as updateProgress; the home-screen tasks call it by this name. */
    public final void setProgress(int completed, int total) {
        updateProgress(completed, total);
    }
}
