/*
 * Identifies auth material by Sidewalk id, which resolves through the BOTH_TIME_COUNTER_BASE
 * store.
 */
package app.norveto

data class SidewalkIdKey(val sidewalkId: String) : AuthMaterialKey {
    override fun toString(): String = "SidewalkId(sidewalkId=$sidewalkId)"
}
