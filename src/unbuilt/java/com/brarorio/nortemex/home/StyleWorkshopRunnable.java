/*
 * Runs one of two static StyleWorkshopActivity tasks for the held activity, chosen by the id given
 * at construction.
 */
package com.brarorio.nortemex.home;

public final class StyleWorkshopRunnable implements Runnable {
    public final int id;
    public final StyleWorkshopActivity activity;

    public StyleWorkshopRunnable(StyleWorkshopActivity styleWorkshopActivity, int id) {
        this.id = id;
        this.activity = styleWorkshopActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 runs onCreate$lambda5$lambda4 and any other id runs onCreate$lambda1$lambda0, the
        // reverse of their numbering.
        switch (this.id) {
            case 0:
                StyleWorkshopActivity.onCreate$lambda5$lambda4(this.activity);
                return;
            default:
                StyleWorkshopActivity.onCreate$lambda1$lambda0(this.activity);
                return;
        }
    }
}
