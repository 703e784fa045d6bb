/*
 * Subclass of ConstraintController that matches specs by a code and blocks unless two flags of the
 * network state are both true.
 */
package constraints.controllers;

import q1.n;

import z1.j_2;

/**
 * 如果已满足网络状态未在漫游状态或不再满足，则向工作项（WorkSpecs）通知。
 */
public final class NetworkNotRoamingController extends ConstraintController {

    static {
        // The value returned by n.g is not stored.
        n.g("NetworkNotRoamingCtrlr");
    }

    public NetworkNotRoamingController(x1.d_2 tracker) {
        super(tracker);
    }

    @Override
    public final boolean hasConstraint(j_2 spec) {
        // A spec matches only when its j.a field equals 4.
        return spec.j.a == 4;
    }

    @Override
    public final boolean isConstrained(Object state) {
        v1.a_2 networkState = (v1.a_2) state;
        // For example, a true and d false returns true (constrained), while a and d both true
        // returns false.
        return (!networkState.a || !networkState.d);
    }

}
