/*
 * Identifies auth material by Sidewalk id, which resolves through the BOTH_TIME_COUNTER_BASE
 * store.
 */
package app.norveto

data class SidewalkIdKey(val sidewalkId: String) : CounterSourceBase {
    override fun toString(): String = "SidewalkId(sidewalkId=$sidewalkId)"
}
