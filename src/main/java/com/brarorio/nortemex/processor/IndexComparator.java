/*
 * Orders Number values by the reverse of their positions in a reference list, and both mode values
 * take the same path.
 */
package com.brarorio.nortemex.processor;


import java.util.Comparator;
import java.util.List;

public final class IndexComparator implements Comparator {
    public final int mode;
    public final List order;

    public IndexComparator(List order, int mode) {
        this.mode = mode;
        this.order = order;
    }

    @Override
    public final int compare(Object b, Object a) {
        switch (mode) {
            case 0: {
                // Example: with order [5, 2, 9], 9 sorts before 2, which sorts before 5. Values
                // missing from the list get -1 and sort last. Non-Number arguments throw
                // ClassCastException.
                int indexB = order.indexOf(((Number) a).intValue());
                int indexA = order.indexOf(((Number) b).intValue());
                return Integer.compare(indexB, indexA);
            }
            default: {
                int indexB = order.indexOf(((Number) a).intValue());
                int indexA = order.indexOf(((Number) b).intValue());
                return Integer.compare(indexB, indexA);
            }
        }
    }
}
