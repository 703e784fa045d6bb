/*
 * Forwards a click to one of seven static StyleWorkshopActivity handlers, passing the held
 * activity and the clicked view. The id supplied to the constructor fixes the handler, so a
 * listener's action can only change by creating a new listener with a different id.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class StyleWorkshopClickListener implements View.OnClickListener {
    public final int id;
    public final StyleWorkshopActivity activity;

    public StyleWorkshopClickListener(StyleWorkshopActivity styleWorkshopActivity, int id) {
        this.id = id;
        this.activity = styleWorkshopActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 5 select onCreate$lambda6, 11, 12, 13, 15 and 20 in that order; any other id,
        // such as 6, reaches onCreate$lambda30.
        switch (this.id) {
            case 0:
                StyleWorkshopActivity.onCreate$lambda6(this.activity, view);
                return;
            case 1:
                StyleWorkshopActivity.onCreate$lambda11(this.activity, view);
                return;
            case 2:
                StyleWorkshopActivity.onCreate$lambda12(this.activity, view);
                return;
            case 3:
                StyleWorkshopActivity.onCreate$lambda13(this.activity, view);
                return;
            case 4:
                StyleWorkshopActivity.onCreate$lambda15(this.activity, view);
                return;
            case 5:
                StyleWorkshopActivity.onCreate$lambda20(this.activity, view);
                return;
            default:
                StyleWorkshopActivity.onCreate$lambda30(this.activity, view);
                return;
        }
    }
}
