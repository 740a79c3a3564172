package app.error;

/**
 * A RespTimeError subclass holding two integer counts, set at construction and read back unchanged
 * through getFirst and getSecond.
 */
public final class PairOfCounts extends RespTimeError {
    public final int first;
    public final int second;

    public PairOfCounts(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public final int getFirst() {
        return this.first;
    }

    public final int getSecond() {
        return this.second;
    }
}
