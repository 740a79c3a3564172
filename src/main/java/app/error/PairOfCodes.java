package app.error;

/**
 * A RespTimeError subclass holding two integer codes, set at construction and read back unchanged
 * through getFirst and getSecond.
 */
public final class PairOfCodes extends RespTimeError {
    public final int first;
    public final int second;

    public PairOfCodes(int first, int second) {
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
