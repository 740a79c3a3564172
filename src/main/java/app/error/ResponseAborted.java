package app.error;

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
public final class ResponseAborted extends CoverageTestException {
    public static final ResponseAborted INSTANCE = new ResponseAborted();
}
