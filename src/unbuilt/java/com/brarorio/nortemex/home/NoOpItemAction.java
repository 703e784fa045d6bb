package com.brarorio.nortemex.home;

import j5.l_2;

/**
 * Shared long-press default, chosen by bit 2 of the adapter's defaults mask.
 */
final class NoOpItemAction extends k5.h_2 implements l_2 {
    public static final NoOpItemAction INSTANCE = new NoOpItemAction();

    public NoOpItemAction() {
        super(1);
    }

    public final void invoke(int globalIndex) {
        // no-op
    }
    /**
     * Unboxes the index, does nothing, and returns x4.f_2.c.
     */
    @Override public Object invoke(Object value) {
        invoke(((Number) value).intValue());
        return x4.f_2.c;
    }
}
