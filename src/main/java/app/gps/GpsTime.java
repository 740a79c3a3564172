/*
 * Static helpers work on raw long second counts, while instances box one count with value-based
 * equality, hashing and string form.
 */
package app.gps;

/**
 * Wraps a count of seconds since the GPS epoch.
 */
public final class GpsTime {
    public static final long plusMinute(long seconds) {
        return seconds + 60;
    }

    public static final int secondsBetween(long end, long start) {
        // The cast to int keeps only the low 32 bits, so differences outside the int range wrap
        // around.
        return (int) (end - start);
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
    public static final long gpsToUnix(long seconds) {
        // Adds a fixed offset, so for example 0 maps to 315964782.
        return seconds + 315964782;
    }

    public static String format(long seconds) {
        return "GpsEpochSeconds(seconds=" + seconds + ")";
    }

    public GpsTime(long seconds) {
        this.seconds = seconds;
    }

    public static final GpsTime of(long seconds) {
        return new GpsTime(seconds);
    }

    public static long identity(long seconds) {
        return seconds;
    }

    public static final long floorTo(long seconds, long step) {
        // Rounds down to a multiple of step, so floorTo(125, 60) is 120. For negative seconds it
        // rounds toward zero, so -125 gives -120, because % keeps the sign of seconds. A step of
        // zero throws ArithmeticException.
        return seconds - (seconds % step);
    }

    public static final long minusMinute(long seconds) {
        return seconds - 60;
    }

    public final long seconds;

    public final long getSeconds() {
        return this.seconds;
    }
}
