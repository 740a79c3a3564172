package app.error;

/**
 * A singleton requesting error with code 404, which isRetryable reports as not retryable.
 */
public final class AuthTokenTimeoutError extends RequestingError {
    public static final AuthTokenTimeoutError INSTANCE = new AuthTokenTimeoutError();

    public AuthTokenTimeoutError() {
        super(404);
    }
}
