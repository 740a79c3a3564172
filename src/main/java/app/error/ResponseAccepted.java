package app.error;

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
public final class ResponseAccepted extends CoverageTestException {
    public static final ResponseAccepted INSTANCE = new ResponseAccepted();
}
