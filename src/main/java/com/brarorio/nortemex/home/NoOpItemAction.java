/*
 * Kotlin one-argument function that ignores the index it receives. StyleGridAdapter uses it as the
 * long-press callback when defaultsMask has bit 2 set.
 */
package com.brarorio.nortemex.home;

import kotlin.jvm.functions.Function1;

final class NoOpItemAction extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final NoOpItemAction INSTANCE = new NoOpItemAction();

    public NoOpItemAction() {
        super(1);
    }

    public final void invoke(int globalIndex) {
        // no-op
    }
    /**
     * Unboxes the index, does nothing, and returns Unit.
     */
    @Override public Object invoke(Object value) {
        invoke(((Number) value).intValue());
        return kotlin.Unit.INSTANCE;
    }
}
