package app.error;

/**
 * A CoverageTestException subclass carrying an integer response code, set once and read through
 * getCode.
 */
public final class ResponseCodeValue extends CoverageTestException {
    public final int code;

    public ResponseCodeValue(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
