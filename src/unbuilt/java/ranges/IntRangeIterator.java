/*
 * Hands out ints from first toward last by step, then stops right after returning end.
 */
package ranges;

import collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {

    public final int end;

    public boolean hasMore;

    public final int step;

    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        // A positive step needs first <= last, otherwise first >= last. With no values, next
        // starts at last: (5,1,1) begins with hasMore false.
        boolean z = step > 0 ? first <= last : first >= last;
        this.hasMore = z;
        this.next = z ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final int nextInt() {
        int n = next;
        // Reaching end returns it once and clears hasMore. A further call throws
        // NoSuchElementException.
        if (n == end) {
            if (hasMore) {
                hasMore = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            next = step + n;
        }
        return n;
    }
}
