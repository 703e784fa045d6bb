/*
 * Adapts a static touch handler to View.OnTouchListener. The constructor stores three objects, and
 * onTouch casts them to the types the chosen handler needs and returns that handler's result as
 * the consumed flag.
 */
package com.brarorio.nortemex.home;

import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;

import k5.j_2;
import k5.k_2;
import k5.l_2;
import k5.m_2;

/** Dispatches touch events to the style panel or the style workshop, picked by {@code which}. */
public final class StyleTouchListener implements View.OnTouchListener {
    public final int which;
    public final Serializable settings;
    public final Object owner;
    public final Object controller;

    public StyleTouchListener(Serializable settings, Object owner, Object controller, int which) {
        this.which = which;
        this.settings = settings;
        this.owner = owner;
        this.controller = controller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // which 0 routes to StylePanelController.handleSheetDrag with settings, owner and
        // controller cast to k_2, l_2 and StylePanelController; any other value routes to
        // StyleWorkshopActivity.onCompareTouch with m_2, StyleWorkshopActivity and j_2.
        switch (this.which) {
            case 0:
                return StylePanelController.handleSheetDrag((k_2) this.settings, (l_2) this.owner, (StylePanelController) this.controller, view, event);
            default:
                return StyleWorkshopActivity.onCompareTouch((m_2) this.settings, (StyleWorkshopActivity) this.owner, (j_2) this.controller, view, event);
        }
    }
}
