/*
 * Server response error with code 207 whose underlying message is always "type is invalid". It has
 * no INSTANCE, so each constructor call makes a new object.
 */
package app.error;

import org.jetbrains.annotations.Nullable;

public final class InvalidTypeError extends ServerResponseError {
    @Nullable
    private final String underlyingMessage;

    public InvalidTypeError() {
        super(207);
        this.underlyingMessage = "type is invalid";
    }

    public final String getUnderlyingMessage() {
        return this.underlyingMessage;
    }
}
