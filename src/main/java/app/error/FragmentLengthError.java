/*
 * Transport parsing error with code 3 that keeps the rejected fragment length, which
 * TransportParsingError.getMessage reports as not positive.
 */
package app.error;

public final class FragmentLengthError extends TransportParsingError {
    public final int fragmentLength;

    public FragmentLengthError(int fragmentLength) {
        super(3);
        this.fragmentLength = fragmentLength;
    }

    public final int getFragmentLength() {
        return this.fragmentLength;
    }
}
