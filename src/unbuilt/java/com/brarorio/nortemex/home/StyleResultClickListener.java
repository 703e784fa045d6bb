/*
 * Dispatches a click to one of six static StyleResultActivity handlers, passing the held activity
 * and the clicked view, with the handler picked by the id fixed at construction. Because the id is
 * final, each listener instance stays bound to a single handler for its lifetime.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class StyleResultClickListener implements View.OnClickListener {
    public final int id;
    public final StyleResultActivity activity;

    public StyleResultClickListener(StyleResultActivity styleResultActivity, int id) {
        this.id = id;
        this.activity = styleResultActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 maps to lambda1, 1 to lambda2, 2 to lambda4, 3 to lambda6 and 4 to lambda7; any
        // other id, such as 5, runs onCreate$lambda8.
        switch (this.id) {
            case 0:
                StyleResultActivity.onCreate$lambda1(this.activity, view);
                return;
            case 1:
                StyleResultActivity.onCreate$lambda2(this.activity, view);
                return;
            case 2:
                StyleResultActivity.onCreate$lambda4(this.activity, view);
                return;
            case 3:
                StyleResultActivity.onCreate$lambda6(this.activity, view);
                return;
            case 4:
                StyleResultActivity.onCreate$lambda7(this.activity, view);
                return;
            default:
                StyleResultActivity.onCreate$lambda8(this.activity, view);
                return;
        }
    }
}
