/*
 * An error that reports the attempt count and the last cause; its message is built once in the
 * constructor.
 */
package app.error;

public final class MaxRetriesError extends Throwable {
    public final String message;

    public MaxRetriesError(int attempts, Throwable cause) {
        super(cause);
        StringBuilder builder = new StringBuilder();
        builder.append("Max retries reached, attempts=");
        builder.append(attempts);
        builder.append(", cause=");
        // The cause is appended through its string form, so a null cause gives "cause=null". With
        // 3 attempts the message begins "Max retries reached, attempts=3".
        builder.append(cause);
        this.message = builder.toString();
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
