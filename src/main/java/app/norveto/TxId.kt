/*
 * Pairs a transaction id string with its BaseType storage type.
 */
package app.norveto

data class TxId(
    val txId: String,
    val authMaterialStorageType: BaseType
) : AuthMaterialKey
