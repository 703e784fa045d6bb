/*
 * Dialog fragment that inflates the loading layout and wires no views, so it only displays that
 * layout.
 */
package com.brarorio.nortemex.widget.dialog;

import android.view.View;

import com.brarorio.nortemex.R;

public final class LoadingDialogFragment extends BaseDialogFragment {
    @Override
    public final int getLayoutResId() { return R.layout.dialog_loading; }
    @Override
    public final void setupViews(View root) { /* pure loading indicator — nothing to wire */ }
}
