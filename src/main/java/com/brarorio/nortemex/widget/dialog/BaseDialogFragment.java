/*
 * Base for dialogs that set up their own window. onCreateView removes the title, makes the window
 * background transparent, applies getPadding to the decor view, and sizes the window to full width
 * and content height at the getGravity position. It then inflates getLayoutResId, and
 * onViewCreated passes that view to setupViews. Subclasses supply only the layout and view setup,
 * and may override gravity, padding and cancel behaviour.
 */
package com.brarorio.nortemex.widget.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.brarorio.nortemex.R;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {
    public abstract void setupViews(View view);

    public abstract int getLayoutResId();

    public int getGravity() {
        return Gravity.BOTTOM;
    }

    /**
     * Returns left, top, right and bottom in pixels; by default only the bottom is non-zero, read
     * from a dimension resource.
     */
    public int[] getPadding() {
        return new int[]{
                0,
                0,
                0,
                (int) getResources().getDimension(R.dimen.color_dialog_bottom_padding)
        };
    }

    /**
     * False only for LoadingDialogFragment, which then ignores back presses and outside touches.
     */
    public boolean shouldCancel() {
        return !(this instanceof LoadingDialogFragment);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog; the window setup is then
        // skipped but the layout is still inflated.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // 1 is Window.FEATURE_NO_TITLE, which has to be requested before the dialog's content
            // is set.
            dialog.requestWindowFeature(1);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            Window window2 = dialog.getWindow();
            WindowManager.LayoutParams attributes = window2.getAttributes();
            int[] padding = getPadding();
            window2.getDecorView().setPadding(padding[0], padding[1], padding[2], padding[3]);

            attributes.gravity = getGravity();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window2.setAttributes(attributes);
            dialog.setCancelable(shouldCancel());
            dialog.setCanceledOnTouchOutside(shouldCancel());
        }
        return inflater.inflate(this.getLayoutResId(), container);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }
}
