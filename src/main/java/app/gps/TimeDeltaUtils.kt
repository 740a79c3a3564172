/*
 * Produces GPS-epoch and Unix times in whole seconds from the system clock, and keeps a correction
 * delta in private SharedPreferences. setTimeDelta stores the delta and getGpsTimeWithDelta adds
 * it; the other two readers ignore it.
 */
package app.gps

import android.content.Context

object TimeDeltaUtils {
    private const val PREFS_NAME = "time_delta_pref"
    private const val KEY_DELTA = "delta"

    /**
     * Subtracted from Unix seconds: Unix 1,700,000,000 gives GPS time 1,384,035,218.
     */
    internal const val GPS_EPOCH_OFFSET = 315964782L

    /** Returns GPS time plus the saved delta (delta is 0 if none saved). */
    fun getGpsTimeWithDelta(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val delta = prefs.getLong(KEY_DELTA, 0L)
        // Integer division drops the milliseconds before the offset and the stored delta, which
        // may be negative, are applied.
        return (System.currentTimeMillis() / 1000) - GPS_EPOCH_OFFSET + delta
    }

    /** GPS time in seconds, without the saved delta. */
    fun getGpsTime(): Long {
        return (System.currentTimeMillis() / 1000) - GPS_EPOCH_OFFSET
    }

    /** Current Unix time in seconds. */
    fun getUnixTime(): Long {
        return (System.currentTimeMillis() / 1000)
    }

    /** Stores delta offset. */
    fun setTimeDelta(context: Context, delta: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk in the background, but later reads of the preferences already see
        // the new delta.
        prefs.edit().putLong(KEY_DELTA, delta).apply()
    }
}
