/*
 * Immutable arithmetic progression of ints from first to last by step. The constructor moves last
 * onto the final value reachable from start. Iteration is delegated to IntProgressionIterator, and
 * equality treats every empty progression as equal whatever its bounds.
 */
package util.range;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class IntProgression implements Iterable, KMappedMarker {

    /**
     * 1..0 with step 1 holds no values.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int end, int step) {
        // A zero step would never advance, and Integer.MIN_VALUE is rejected because its negation
        // overflows int.
        if (step == 0) {
            kotlin.jvm.internal.Intrinsics.throwIllegalArgument("Step must be non-zero.");
            throw null;
        } else if (step == Integer.MIN_VALUE) {
            kotlin.jvm.internal.Intrinsics.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }
        this.first = start;
        // Move the end back onto the last value reachable from start with this step
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                if (endMod < 0) {
                    endMod = endMod + step;
                }
                int startMod = start % step;
                int difference = (endMod - (startMod < 0 ? startMod + step : startMod)) % step;
                end -= difference < 0 ? difference + step : difference;
            }
        } else if (step >= 0) {
            kotlin.jvm.internal.Intrinsics.throwIllegalArgument("Step is zero.");
            throw null;
        } else if (start > end) {
            int positiveStep = -step;
            int startMod = start % positiveStep;
            if (startMod < 0) {
                startMod = startMod + positiveStep;
            }
            int endMod = end % positiveStep;
            int difference = (startMod - (endMod < 0 ? endMod + positiveStep : endMod)) % positiveStep;
            end += difference < 0 ? difference + positiveStep : difference;
        }
        this.last = end;
        this.step = step;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntProgression) {
            // Any two empty progressions are equal. Otherwise first, last and step are compared.
            return this.isEmpty() && ((IntProgression) other).isEmpty() || (this.first == ((IntProgression) other).first && this.last == ((IntProgression) other).last && this.step == ((IntProgression) other).step);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // All empty progressions share -1, so hashCode agrees with equals.
        if (isEmpty()) {
            return -1;
        }
        return (31 * ((31 * this.first) + this.last)) + this.step;
    }

    public final boolean isEmpty() {
        // Empty when last lies beyond first against the direction of step.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }

    @Override
    public final String toString() {
        // The step is not printed, so 0..9 by 3 and 0..9 by 1 print alike.
        return this.first + ".." + this.last;
    }

}
