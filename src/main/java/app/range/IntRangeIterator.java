/*
 * Yields ints from first to last by step as a primitive Kotlin IntIterator; hasNext reports
 * pending, which clears once the value equal to last has been returned.
 */
package app.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {

    private final int end;
    private final int step;
    private boolean pending;
    private int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = true;
        // The range is empty when step points away from last, for example first 5, last 1, step 1.
        if (step > 0 ? first > last : first < last) {
            notEmpty = false;
        }
        this.pending = notEmpty;
        this.next = !notEmpty ? last : first;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching last ends the range instead of advancing past it.
        if (value == this.end) {
            if (!this.pending) {
                throw new NoSuchElementException();
            }
            this.pending = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.pending;
    }
}
