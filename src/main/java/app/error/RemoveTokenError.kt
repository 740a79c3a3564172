/*
 * Evaluates the block eagerly and passes the Throwable it returns to KeyStoreError.
 */
package app.error

class RemoveTokenError(
    block: () -> Throwable
) : KeyStoreError(block())
