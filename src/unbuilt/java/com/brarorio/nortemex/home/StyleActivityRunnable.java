/*
 * Runs one of two static callbacks, one in MotionStudioActivity and one in StyleWorkshopActivity,
 * passing a flag and an EncoderFormatProvider captured at construction along with the activity.
 * The activity is stored as BaseActivity and cast in run to the type the selected callback needs.
 */
package com.brarorio.nortemex.home;

import com.brarorio.nortemex.activity.BaseActivity;

import app.callback.EncoderFormatProvider;

public final class StyleActivityRunnable implements Runnable {
    public final int id;
    public final boolean flag;
    public final EncoderFormatProvider provider;
    public final BaseActivity activity;

    public StyleActivityRunnable(boolean z, EncoderFormatProvider encoderFormatProvider, BaseActivity baseActivity, int id) {
        this.id = id;
        this.flag = z;
        this.provider = encoderFormatProvider;
        this.activity = baseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 casts the activity to MotionStudioActivity and any other id casts it to
        // StyleWorkshopActivity; a mismatched pairing throws ClassCastException when run executes,
        // not at construction.
        switch (this.id) {
            case 0:
                MotionStudioActivity.startModelInjectionAnimation$lambda15(this.flag, this.provider, (MotionStudioActivity) this.activity);
                return;
            default:
                StyleWorkshopActivity.runWhenModelsReady$lambda84(this.flag, this.provider, (StyleWorkshopActivity) this.activity);
                return;
        }
    }
}
