/*
 * Maps a menu entry index to a toggleAction call on an ObjectAnimateMenu. It always passes the
 * stored image view rather than the clicked view, so the toggle targets that image even when
 * another view carries this listener.
 */
package com.brarorio.nortemex.widget;

import android.view.View;
import android.widget.ImageView;

public final class ObjectAnimateMenuImageClickListener implements View.OnClickListener {
    public final int index;
    public final ImageView imageView;
    public final ObjectAnimateMenu menu;

    public ObjectAnimateMenuImageClickListener(ObjectAnimateMenu objectAnimateMenu, ImageView imageView, int i) {
        this.index = i;
        this.menu = objectAnimateMenu;
        this.imageView = imageView;
    }


    @Override
    public final void onClick(View view) {
        int i = this.index;
        if (i == 0) {
            menu.toggleAction(this.imageView, menu.actionSubtitle, 4);
        } else if (i == 1) {
            menu.toggleAction(this.imageView, menu.actionHint, 5);
        } else if (i == 2) {
            menu.toggleAction(this.imageView, menu.actionHint, 6);
        } else if (i == 3) {
            menu.toggleAction(this.imageView, menu.actionTitle, 1);
        } else if (i == 4) {
            menu.toggleAction(this.imageView, menu.actionTitle, 2);
        } else {
            menu.toggleAction(this.imageView, menu.actionSubtitle, 3);
        }
    }
}
