package app.error;

/**
 * A singleton accessory error fixed at code 314, with no extra fields.
 */
public final class ErrorCode314 extends AccessoryError {
    public static final ErrorCode314 INSTANCE = new ErrorCode314();

    public ErrorCode314() {
        super(314);
    }
}
