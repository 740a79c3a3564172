/*
 * Base for secure-connection failures, where the step number also serves as the error code. The
 * message is built once in the constructor and returned unchanged.
 */
package app.error;

public abstract class SecureConnectionError extends ErrorDomainException {
    public final Throwable cause;
    public final String message;

    public SecureConnectionError(int step, Throwable cause) {
        super(step, "SidewalkSecureCommunicationError", cause);
        String message;
        this.cause = cause;
        if (cause == null || (message = cause.getMessage()) == null) {
            message = "unknown";
        }
        // Example: step 3 with a cause message of "timeout" gives "Failed to secure connect at
        // step 3:timeout", with no space after the colon. With no cause, the text ends in
        // "3:unknown".
        this.message = "Failed to secure connect at step " + step + ':' + message;
    }

    @Override // java.lang.Throwable
    public final Throwable getCause() {
        return this.cause;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        return this.message;
    }
}
