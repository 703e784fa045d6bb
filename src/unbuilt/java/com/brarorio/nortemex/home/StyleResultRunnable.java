/*
 * Runs one of two static StyleResultActivity tasks for the held activity, chosen by the id given
 * in the constructor.
 */
package com.brarorio.nortemex.home;

public final class StyleResultRunnable implements Runnable {
    public final int id;
    public final StyleResultActivity activity;

    public StyleResultRunnable(StyleResultActivity styleResultActivity, int id) {
        this.id = id;
        this.activity = styleResultActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 runs onCreate$lambda1$lambda0; any other id runs onCreate$lambda6$lambda5.
        switch (this.id) {
            case 0:
                StyleResultActivity.onCreate$lambda1$lambda0(this.activity);
                return;
            default:
                StyleResultActivity.onCreate$lambda6$lambda5(this.activity);
                return;
        }
    }
}
