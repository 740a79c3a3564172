package app.error;

/**
 * A singleton accessory error fixed at code 326, with no extra fields.
 */
public final class ErrorCode326 extends AccessoryError {
    public static final ErrorCode326 INSTANCE = new ErrorCode326();

    public ErrorCode326() {
        super(326);
    }
}
