/*
 * Routes clicks on menu entries to an ObjectAnimateMenu, with the entry set by the index given at
 * construction. Most indexes toggle an action field with a fixed code. Indexes 4 and 5 open the
 * GIF preview when write storage permission is held, and otherwise request that permission with
 * request code 5.
 */
package com.brarorio.nortemex.widget;

import android.view.View;

import app.core.StorageUtil;

public final class ObjectAnimateMenuClickListener implements View.OnClickListener {
    public final int index;
    public final ObjectAnimateMenu menu;
    public ObjectAnimateMenuClickListener(ObjectAnimateMenu objectAnimateMenu, int i) {
        this.index = i;
        this.menu = objectAnimateMenu;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        if (i == 0) {
            menu.toggleAction(view, menu.actionTitle, 1);
        } else if (i == 1) {
            menu.toggleAction(view, menu.actionSubtitle, 4);
        } else if (i == 2) {
            menu.toggleAction(view, menu.actionHint, 5);
        } else if (i == 3) {
            menu.toggleAction(view, menu.actionHint, 6);
        } else if (i == 4) {
            if (StorageUtil.hasPermission(menu.activity, StorageUtil.getWritePermission())) {
                menu.showGifPreview();
                return;
            }
            StorageUtil.requestStoragePermission(menu.activity, 5);
        } else if (i == 5) {
            if (StorageUtil.hasPermission(menu.activity, StorageUtil.getWritePermission())) {
                menu.showGifPreview();
                return;
            }
            StorageUtil.requestStoragePermission(menu.activity, 5);
        } else if (i != 6) {
            menu.toggleAction(view, menu.actionSubtitle, 3);
        } else {
            menu.toggleAction(view, menu.actionTitle, 2);
        }
    }
}
