/*
 * ProvisioningError that exposes the txId string it was created with.
 */
package app.error

class TxIdError(val txId: String) : ProvisioningError()
