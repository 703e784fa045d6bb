/*
 * Dispatches a click to one of six static HomeFragment handlers, passing the held fragment and the
 * clicked view, with the handler chosen by the id fixed in the constructor. Both fields are final,
 * so a listener's fragment and action never change after creation.
 */
package com.brarorio.nortemex.home;

import android.view.View;

public final class HomeFragmentClickListener implements View.OnClickListener {
    public final int id;
    public final HomeFragment fragment;

    public HomeFragmentClickListener(HomeFragment homeFragment, int id) {
        this.id = id;
        this.fragment = homeFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 through 4 each select the handler with the same number; every other id, for
        // example 5, takes the default branch to onViewCreated$lambda5.
        switch (this.id) {
            case 0:
                HomeFragment.onViewCreated$lambda0(this.fragment, view);
                return;
            case 1:
                HomeFragment.onViewCreated$lambda1(this.fragment, view);
                return;
            case 2:
                HomeFragment.onViewCreated$lambda2(this.fragment, view);
                return;
            case 3:
                HomeFragment.onViewCreated$lambda3(this.fragment, view);
                return;
            case 4:
                HomeFragment.onViewCreated$lambda4(this.fragment, view);
                return;
            default:
                HomeFragment.onViewCreated$lambda5(this.fragment, view);
                return;
        }
    }
}
