/*
 * Binds a list position to a click: which 0 sends the position to
 * StyleGridAdapter.handleItemClick, and any other value sends it to
 * StylePanelController.onTabClicked, with owner cast to the matching type.
 */
package com.brarorio.nortemex.home;

import android.view.View;

/** Dispatches a positioned click to the style grid or the style panel, picked by {@code which}. */
public final class StyleItemClickListener implements View.OnClickListener {
    public final int which;
    public final Object owner;
    public final int position;

    public StyleItemClickListener(int position, int which, Object owner) {
        this.which = which;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // An owner whose type does not match which throws ClassCastException at the cast.
        switch (this.which) {
            case 0:
                StyleGridAdapter.handleItemClick(this.position, (StyleGridAdapter) this.owner, view);
                return;
            default:
                StylePanelController.onTabClicked((StylePanelController) this.owner, this.position, view);
                return;
        }
    }
}
