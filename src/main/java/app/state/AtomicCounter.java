/*
 * Holds an int counter and a long sequence in two separate atomics, each starting at its type's
 * minimum value.
 */
package app.state;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class AtomicCounter {
    public final AtomicInteger counter = new AtomicInteger(Integer.MIN_VALUE);
    public final AtomicLong sequence = new AtomicLong(Long.MIN_VALUE);

    public final int getCounter() {
        return counter.get();
    }

    public final long getSequence() {
        return sequence.get();
    }

    /**
     * Sets the counter and then the sequence as two independent atomic writes, not as one combined
     * update.
     */
    public final void setState(int newCounter, long newSequence) {
        counter.set(newCounter);
        sequence.set(newSequence);
    }
}
