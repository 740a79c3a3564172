package app.error;

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
public final class ResponseTimeout extends CoverageTestException {
    public static final ResponseTimeout INSTANCE = new ResponseTimeout();
}
