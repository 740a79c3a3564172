/*
 * Identifies a device by smsn, from which material is built directly without any lookup.
 */
package app.norveto

data class SmsnKey(val smsn: String) : AuthMaterialKey {
    override fun toString(): String = "Smsn(smsn=$smsn)"
}
