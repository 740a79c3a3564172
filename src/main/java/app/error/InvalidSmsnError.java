/*
 * A singleton server response error with code 206 and a fixed invalid-SMSN message.
 */
package app.error;

public final class InvalidSmsnError extends ServerResponseError {
    public static final InvalidSmsnError INSTANCE = new InvalidSmsnError();

    public InvalidSmsnError() {
        super(206);
    }
}
