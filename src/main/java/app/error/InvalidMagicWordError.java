package app.error;

/**
 * A transport parsing error with code 1 that keeps an integer index, read through getIndex.
 */
public final class InvalidMagicWordError extends TransportParsingError {
    public final int index;

    public InvalidMagicWordError(int index) {
        super(1);
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }
}
