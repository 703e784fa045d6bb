/*
 * A closed integer range over the inherited first and last bounds. Any range whose first is above
 * its last counts as empty.
 */
package ranges;

public final class IntRange extends IntProgression implements ClosedRange {

    /**
     * Built with start 1 above end 0, so it is empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two empty ranges are equal whatever their bounds. Otherwise both bounds must match,
            // and step is never compared.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                IntRange range = (IntRange) other;
                if (first != range.first || last != range.last) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final Comparable getEndInclusive() {
        return last;
    }

    @Override
    public final Comparable getStart() {
        return first;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        } else {
            // For 2..5 this gives 2*31+5 = 67. Every empty range returns -1, which agrees with
            // equals.
            return first * 31 + last;
        }
    }

    @Override
    public final boolean isEmpty() {
        return first > last;
    }

    @Override
    public final String toString() {
        return first + ".." + last;
    }
}
