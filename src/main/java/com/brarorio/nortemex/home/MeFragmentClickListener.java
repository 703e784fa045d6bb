/*
 * Routes a click to one of three static MeFragment handlers, passing the held fragment and the
 * view, with the handler chosen by the id fixed at construction.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class MeFragmentClickListener implements View.OnClickListener {
    public final int id;
    public final MeFragment fragment;

    public MeFragmentClickListener(MeFragment meFragment, int id) {
        this.id = id;
        this.fragment = meFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 calls openDrafts and 1 calls openSettings; any other value, such as 2 or -1, falls
        // to onUploadClick.
        switch (this.id) {
            case 0:
                MeFragment.openDrafts(this.fragment, view);
                return;
            case 1:
                MeFragment.openSettings(this.fragment, view);
                return;
            default:
                MeFragment.onUploadClick(this.fragment, view);
                return;
        }
    }
}
