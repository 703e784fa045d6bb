/*
 * Sends a click to one of three static MotionStudioActivity handlers, chosen by the id given when
 * the listener was built, passing the held activity and the view.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class MotionStudioClickListener implements View.OnClickListener {
    public final int id;
    public final MotionStudioActivity activity;

    public MotionStudioClickListener(MotionStudioActivity motionStudioActivity, int id) {
        this.id = id;
        this.activity = motionStudioActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 maps to onCreate$lambda1, 1 maps to onCreate$lambda3, and any other value maps to
        // onCreate$lambda4, so handler numbers do not match ids.
        switch (this.id) {
            case 0:
                MotionStudioActivity.onCreate$lambda1(this.activity, view);
                return;
            case 1:
                MotionStudioActivity.onCreate$lambda3(this.activity, view);
                return;
            default:
                MotionStudioActivity.onCreate$lambda4(this.activity, view);
                return;
        }
    }
}
