package app.error;

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
public final class ResponseRejected extends CoverageTestException {
    public static final ResponseRejected INSTANCE = new ResponseRejected();
}
