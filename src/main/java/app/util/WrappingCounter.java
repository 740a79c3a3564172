/*
 * Holds a volatile count, starting at 0, that nextId steps through 1 up to Integer.MAX_VALUE and
 * then around again.
 */
package app.util;

public final class WrappingCounter {
    public final int limit;
    public volatile int count;
    public WrappingCounter() {
        this.limit = Integer.MAX_VALUE;
    }

    /**
     * Advances the counter, wrapping it back to 1 after the limit, and returns the masked previous value.
     */
    public final int nextId() {
        int current = count;
        // At MAX_VALUE, MAX_VALUE % MAX_VALUE + 1 gives 1, so count never goes negative.
        count = (count % limit) + 1;
        return current & Integer.MAX_VALUE;
    }
}
