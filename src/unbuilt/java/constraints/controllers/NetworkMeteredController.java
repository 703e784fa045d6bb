/*
 * Subclass of ConstraintController that matches specs by a code and decides from a network state
 * object whether the constraint blocks. Below API 26, the decision ignores the state's c field.
 */
package constraints.controllers;

import android.os.Build;

import q1.n;

import z1.j_2;

/**
 * 如果已满足网络状态受限状态或不再满足网络状态，则通知 workspec Ids。
 */
public final class NetworkMeteredController extends ConstraintController {

    public static final String TAG = n.g("NetworkMeteredCtrlr");

    public NetworkMeteredController(x1.d_2 tracker) {
        super(tracker);
    }

    @Override
    public final boolean hasConstraint(j_2 spec) {
        // A spec matches only when its j.a field equals 5.
        return spec.j.a == 5;
    }

    @Override
    public final boolean isConstrained(Object state) {
        v1.a_2 networkState = (v1.a_2) state;
        // Below API 26, a false a field means constrained. From API 26 on, the constraint blocks
        // unless both a and c are true. For example, a true and c false returns true.
        if (Build.VERSION.SDK_INT < 26) {
            n.e().a(TAG, "Metered network constraint is not supported before API 26, only checking for connected state.", new Throwable[0]);
            return !networkState.a;
        } else {
            return (!networkState.a || !networkState.c);
        }
    }

}
