/*
 * ProvisioningError that exposes the txId string it was created with.
 */
package app.error

class SidewalkIdNotFoundError(val txId: String) : ProvisioningError()
