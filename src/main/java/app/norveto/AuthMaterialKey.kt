/*
 * A key a beacon is resolved by: its txId, its Sidewalk id or its SMSN.
 */
package app.norveto

sealed interface AuthMaterialKey
