package app.error;

/**
 * A singleton requesting error with code 405, which isRetryable treats as retryable.
 */
public final class InvalidAuthTokenError extends RequestingError {
    public static final InvalidAuthTokenError INSTANCE = new InvalidAuthTokenError();

    public InvalidAuthTokenError() {
        super(405);
    }
}
