package app.error;

/**
 * A singleton accessory error fixed at code 301, with no extra fields.
 */
public final class ErrorCode301 extends AccessoryError {
    public static final ErrorCode301 INSTANCE = new ErrorCode301();

    public ErrorCode301() {
        super(301);
    }
}
