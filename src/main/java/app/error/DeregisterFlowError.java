/*
 * A de-register flow error whose step number becomes the error code and whose message is built
 * once from the step and the cause.
 */
package app.error;

public abstract class DeregisterFlowError extends ErrorDomainException {
    public final Throwable cause;
    public final String message;

    public DeregisterFlowError(int step, Throwable cause) {
        super(step, "SidewalkDeregisterFlowError", cause);
        this.cause = cause;
        StringBuilder builder = new StringBuilder();
        builder.append("Failed to de-register at step ");
        builder.append(step);
        builder.append(':');
        // The cause must be non-null because its message is read here. Step 2 with cause "timeout"
        // gives "Failed to de-register at step 2:timeout", with no space after the colon.
        builder.append(cause.getMessage());
        this.message = builder.toString();
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
