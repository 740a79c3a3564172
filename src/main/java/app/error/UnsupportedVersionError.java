/*
 * Transport parsing error with code 2 that holds a major and a minor version. The message joins
 * them, so (4, 1) gives "Unsupported transport version 4.1."
 */
package app.error;

public final class UnsupportedVersionError extends TransportParsingError {
    public final int major;
    public final int minor;

    public UnsupportedVersionError(int major, int minor) {
        super(2);
        this.major = major;
        this.minor = minor;
    }

    public final int getMajor() {
        return this.major;
    }

    public final int getMinor() {
        return this.minor;
    }
}
