/*
 * Checks IntProgression with a descending range and with equality between progressions that differ
 * in step or in their stated end.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import util.range.IntProgression;

/** The integer progression copy: counting down, and progressions that differ only in step. */
public class ProgressionTest {
    @Test
    public void aDescendingProgressionHoldsItsValuesAndTheStepTellsProgressionsApart() {
        // Counting down from 5 to 1 by -2 gives 5, 3, 1, which is not empty.
        IntProgression down = new IntProgression(5, 1, -2);
        assertFalse(down.isEmpty());
        assertNotEquals(down, new IntProgression(9, 1, -1));
        // 1, 5, 9 against 1, 3, 5, 7, 9.
        assertNotEquals(new IntProgression(1, 9, 4), new IntProgression(1, 9, 2));
        // Stepping by 2 from 1 to 10 stops at 9, so these two progressions are equal and have
        // equal hash codes.
        assertEquals(new IntProgression(1, 9, 2), new IntProgression(1, 10, 2));
        assertEquals(new IntProgression(1, 9, 2).hashCode(), new IntProgression(1, 10, 2).hashCode());
    }
}
