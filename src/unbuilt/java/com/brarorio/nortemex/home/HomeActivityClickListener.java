/*
 * Forwards a view click to one of five static HomeActivity handlers, passing the held activity and
 * the clicked view. The id given at construction chooses the handler, so one listener class can
 * serve several buttons, each bound to a fixed action.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class HomeActivityClickListener implements View.OnClickListener {
    public final int id;
    public final HomeActivity activity;

    public HomeActivityClickListener(HomeActivity homeActivity, int id) {
        this.id = id;
        this.activity = homeActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 3 each have their own handler; any other value, such as 4 or 7, runs
        // onCreate$lambda8.
        switch (this.id) {
            case 0:
                HomeActivity.onCreate$lambda0(this.activity, view);
                return;
            case 1:
                HomeActivity.onCreate$lambda1(this.activity, view);
                return;
            case 2:
                HomeActivity.onCreate$lambda3(this.activity, view);
                return;
            case 3:
                HomeActivity.onCreate$lambda4(this.activity, view);
                return;
            default:
                HomeActivity.onCreate$lambda8(this.activity, view);
                return;
        }
    }
}
