/*
 * Static helpers work on raw long second counts, while instances box one count with value-based
 * equality, hashing and string form.
 */
package app.gps;

/**
 * Wraps a count of seconds since the GPS epoch.
 */
public final class GpsTime {
    public static final long plusMinute(long j) {
        return j + 60;
    }

    public static final int secondsBetween(long j, long j2) {
        // The cast to int keeps only the low 32 bits, so differences outside the int range wrap
        // around.
        return (int) (j - j2);
    }

    @Override
    public final boolean equals(Object obj) {
        long seconds = this.seconds;
        return (obj instanceof GpsTime) && seconds == ((GpsTime) obj).seconds;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(seconds);
    }

    @Override
    public final String toString() {
        return format(seconds);
    }

    // shifts to seconds since the Unix epoch
    public static final long gpsToUnix(long j) {
        // Adds a fixed offset, so for example 0 maps to 315964782.
        return j + 315964782;
    }

    public static String format(long j) {
        return "GpsEpochSeconds(seconds=" + j + ")";
    }

    public GpsTime(long j) {
        this.seconds = j;
    }

    public static final GpsTime of(long seconds) {
        return new GpsTime(seconds);
    }

    public static long identity(long j) {
        return j;
    }

    public static final long floorTo(long j, long j2) {
        // Rounds down to a multiple of j2, so floorTo(125, 60) is 120. For a negative j it rounds
        // toward zero, so -125 gives -120, because % keeps the sign of j. A j2 of zero throws
        // ArithmeticException.
        return j - (j % j2);
    }

    public static final long minusMinute(long j) {
        return j - 60;
    }

    public final long seconds;

    public final long getSeconds() {
        return this.seconds;
    }
}
