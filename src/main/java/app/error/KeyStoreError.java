package app.error;

/**
 * A key storage failure whose message is fixed at construction from the cause's message. The cause
 * must be non-null, since its message is read in the constructor.
 */
public abstract class KeyStoreError extends Throwable {
    public final String message;

    public KeyStoreError(Throwable cause) {
        super(cause);
        StringBuilder builder = new StringBuilder();
        builder.append("Failed to store/retrieve key: ");
        builder.append(cause.getMessage());
        this.message = builder.toString();
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
