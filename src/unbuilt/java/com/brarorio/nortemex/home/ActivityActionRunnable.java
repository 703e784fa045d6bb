/*
 * Turns a models-ready step into a Runnable so it can be posted. run() casts the stored activity
 * and hands the flag and client factory to a static method on that activity's class, chosen by
 * which.
 */
package com.brarorio.nortemex.home;

import app.handler.BaseActivity;

/** Runs the models-ready callback of the motion studio or the style workshop, picked by {@code which}. */
public final class ActivityActionRunnable implements Runnable {
    public final int which;
    public final boolean flag;
    public final j5.a_2 clientFactory;
    public final BaseActivity target;

    public ActivityActionRunnable(boolean flag, j5.a_2 clientFactory, BaseActivity target, int which) {
        this.which = which;
        this.flag = flag;
        this.clientFactory = clientFactory;
        this.target = target;
    }

    @Override
    public final void run() {
        // which 0 expects a MotionStudioActivity target; any other value expects a
        // StyleWorkshopActivity. A target of the wrong type throws ClassCastException at the cast.
        switch (this.which) {
            case 0: {
                MotionStudioActivity activity = (MotionStudioActivity) this.target;
                MotionStudioActivity.onModelsReady(this.flag, this.clientFactory, activity);
                return;
            }
            default: {
                StyleWorkshopActivity activity = (StyleWorkshopActivity) this.target;
                StyleWorkshopActivity.ensureModelsThenCallback(this.flag, this.clientFactory, activity);
                return;
            }
        }
    }
}
