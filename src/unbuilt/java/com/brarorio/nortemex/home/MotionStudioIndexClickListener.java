/*
 * Forwards a click to one of two static MotionStudioActivity handlers, passing the held activity
 * and an index captured at construction, so one class can serve many indexed views.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class MotionStudioIndexClickListener implements View.OnClickListener {
    public final int id;
    public final MotionStudioActivity activity;
    public final int index;

    /**
     * The second argument is stored as index and the third as the dispatch id; swapping them at a
     * call site would pick the wrong handler or index without any error.
     */
    public MotionStudioIndexClickListener(MotionStudioActivity motionStudioActivity, int i, int id) {
        this.id = id;
        this.activity = motionStudioActivity;
        this.index = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                MotionStudioActivity.onCreate$lambda7$lambda6(this.activity, this.index, view);
                return;
            default:
                MotionStudioActivity.onCreate$lambda7$lambda5(this.activity, this.index, view);
                return;
        }
    }
}
