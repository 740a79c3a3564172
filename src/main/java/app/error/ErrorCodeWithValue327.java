package app.error;

/**
 * An accessory error with code 327 that also carries an integer value, returned by getValue.
 */
public final class ErrorCodeWithValue327 extends AccessoryError {
    public final int value;

    public ErrorCodeWithValue327(int value) {
        super(327);
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
