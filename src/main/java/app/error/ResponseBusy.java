package app.error;

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
public final class ResponseBusy extends CoverageTestException {
    public static final ResponseBusy INSTANCE = new ResponseBusy();
}
