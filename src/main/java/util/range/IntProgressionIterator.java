/*
 * Yields values from start to end by step, stopping when the current value equals end exactly. end
 * must be reachable from start, as IntProgression's constructor ensures. Stopping before adding
 * step past end avoids overflow at Integer.MAX_VALUE.
 */
package util.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {

    public final int step;
    public final int end;
    public boolean hasRemaining;
    public int next;

    public IntProgressionIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean hasElements = step > 0 ? start <= end : start >= end;
        this.hasRemaining = hasElements;
        // For an empty range, next holds end and hasRemaining is false, so the first nextInt
        // throws NoSuchElementException.
        this.next = hasElements ? start : end;
    }

    @Override
    public final boolean hasNext() {
        return this.hasRemaining;
    }

    @Override
    public final int nextInt() {
        int value = this.next;
        if (value == this.end) {
            if (!this.hasRemaining) {
                throw new NoSuchElementException();
            }
            this.hasRemaining = false;
        } else {
            this.next = value + this.step;
        }
        return value;
    }
}
