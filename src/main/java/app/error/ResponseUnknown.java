package app.error;

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
public final class ResponseUnknown extends CoverageTestException {
    public static final ResponseUnknown INSTANCE = new ResponseUnknown();
}
