/*
 * Lets callers limit how long reset-time de-registration may take. Implementations override
 * resetTimeoutMillis, and DEFAULT keeps the inherited 3000 ms minimum.
 */
package com.amazon.sidewalk

import androidx.annotation.IntRange

/**
 * Defines the behavior of endpoint de-registration during reset.
 */
public interface DeregisterStrategy {

    /**
     * Default strategy, using the minimum reset timeout.
     */
    public object DEFAULT : DeregisterStrategy

    /**
     * Bounds for [resetTimeoutMillis], in milliseconds.
     */
    public companion object {
        /**
         * The allowed range is inclusive, from 3,000 to 60,000 ms (3 seconds to 1 minute).
         */
        public const val RESET_TIMEOUT_MIN: Int = 3000
        public const val RESET_TIMEOUT_MAX: Int = 60000
    }

    /**
     * Limits time spent on de-registration attempt / app reset.
     */
    @IntRange(
        from = RESET_TIMEOUT_MIN.toLong(),
        to = RESET_TIMEOUT_MAX.toLong()
    ) public fun resetTimeoutMillis(): Int = RESET_TIMEOUT_MIN
}
