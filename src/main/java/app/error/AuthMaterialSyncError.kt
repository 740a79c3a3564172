/*
 * ProvisioningError built from the Throwable the block produces at construction time.
 */
package app.error

class AuthMaterialSyncError(
    block: () -> Throwable
) : ProvisioningError(block())
