/*
 * Base for controllers that take a collection of work specs, keep the ids of those this subclass
 * recognises, and report them to a listener. replace rebuilds the id list. While any ids match, it
 * registers this controller with the shared tracker. notifyListener uses the tracker's value and
 * isConstrained to choose which callback of the listener receives the ids. Subclasses supply
 * hasConstraint and isConstrained.
 */
package constraints.controllers;

import java.util.ArrayList;
import java.util.Iterator;

import q1.n;

import z1.j_2;

/**
 * 约束条件控制器的基类：将约束与 WorkSpec 相匹配，并通知侦听器约束是否满足。
 */
public abstract class ConstraintController {

    public ConstraintController(x1.d_2 tracker) {
        this.tracker = tracker;
    }

    public final x1.d_2 tracker;
    /**
     * Holds the a field of each matching spec. The list is emptied and refilled on every replace.
     */
    public final ArrayList matchingWorkSpecIds = new ArrayList<>();
    /**
     * When set, this must be a v1.c_2 instance, because notifyListener casts it to that type.
     */
    public BridgeAction listener;
    /**
     * Copied from tracker.e when this controller is newly registered. It stays null until then.
     */
    public Object currentValue;

    public abstract boolean hasConstraint(j_2 state);

    public abstract boolean isConstrained(Object state);

    /**
     * 替换所匹配的工作项（WorkSpecs）。
     *
     * @param workSpecs A {@link Iterable} 输入的工作项（WorkSpecs）
     */
    public final void replace(Iterable workSpecs) {
        // Clearing first means that specs missing from the new collection drop out of the list.
        matchingWorkSpecIds.clear();
        Iterator it = workSpecs.iterator();
        while (it.hasNext()) {
            j_2 workSpec = (j_2) it.next();
            if (hasConstraint(workSpec)) {
                matchingWorkSpecIds.add(workSpec.a);
            }
        }
        if (matchingWorkSpecIds.isEmpty()) {
            // With no matches, this controller is passed to tracker.b. The final notifyListener
            // call below then does nothing, because the list is empty.
            tracker.b(this);
        } else {
            // 向跟踪器注册；第一个注册者会读取初始状态并启动跟踪
            synchronized (tracker.c) {
                // The set add returns false when this controller is already registered. In that
                // case currentValue keeps its earlier value.
                if (tracker.d.add(this)) {
                    if (tracker.d.size() == 1) {
                        tracker.e = tracker.a();
                        n.e().a(x1.d_2.f, String.format("%s: initial state = %s", tracker.getClass().getSimpleName(), tracker.e));
                        tracker.d();
                    }
                    currentValue = tracker.e;
                    notifyListener(listener, currentValue);
                }
            }
        }
        // This call runs in every case. It reports with currentValue, which may still be null.
        notifyListener(listener, currentValue);
    }

    /**
     * @param listener 应在约束条件满足或未满足时收到通知的侦听器。
     * @param value    当前值，由跟踪器提供。
     */
    public final void notifyListener(BridgeAction listener, Object value) {
        // Nothing is reported when there are no matching ids or no listener.
        if (!matchingWorkSpecIds.isEmpty() && listener != null) {
            // A null value is treated the same as a constrained one, so every matching id goes to
            // callback.c.
            if (value == null || isConstrained(value)) {
                v1.c_2 constraintsTracker = (v1.c_2) listener;
                // The callback is read and invoked while holding the lock object in
                // constraintsTracker.c.
                synchronized (constraintsTracker.c) {
                    v1.b_2 callback = constraintsTracker.a;
                    if (callback != null) {
                        callback.c(matchingWorkSpecIds);
                    }
                }
            } else {
                v1.c_2 constraintsTracker = (v1.c_2) listener;
                synchronized (constraintsTracker.c) {
                    ArrayList metIds = new ArrayList<>();
                    int size = matchingWorkSpecIds.size();
                    // Only ids for which constraintsTracker.a returns true are passed to
                    // callback.d. For example, ids [x, y] with a(x) true and a(y) false produce
                    // [x].
                    for (int index = 0; index < size; index++) {
                        String id = (String) matchingWorkSpecIds.get(index);
                        if (constraintsTracker.a(id)) {
                            n.e().a(v1.c_2.d, "Constraints met for " + id);
                            metIds.add(id);
                        }
                    }
                    v1.b_2 callback = constraintsTracker.a;
                    if (callback != null) {
                        callback.d(metIds);
                    }
                }
            }
        }
    }
}
