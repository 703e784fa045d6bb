/*
 * Forwards a click and a captured position to either StyleGridAdapter or StylePanelController,
 * whose instance is held as a plain Object and cast only when clicked.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class StyleClickListener implements View.OnClickListener {
    public final int id;
    public final Object target;
    public final int position;

    public StyleClickListener(Object owner, int i, int id) {
        this.id = id;
        this.target = owner;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 requires target to be a StyleGridAdapter and any other id a StylePanelController,
        // or the cast fails at click time. The two handlers take position and target in opposite
        // orders.
        switch (this.id) {
            case 0:
                StyleGridAdapter.onBindViewHolder$lambda5$lambda4(this.position, (StyleGridAdapter) this.target, view);
                return;
            default:
                StylePanelController.onTabClicked$lambda5$lambda3((StylePanelController) this.target, this.position, view);
                return;
        }
    }
}
