/*
 * Accessory error with code 321, which AccessoryError.getMessage reports as a read timeout.
 */
package app.error;

public final class AccessoryReadTimeoutError extends AccessoryError {
    public static final AccessoryReadTimeoutError INSTANCE = new AccessoryReadTimeoutError();

    public AccessoryReadTimeoutError() {
        super(321);
    }
}
