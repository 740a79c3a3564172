/*
 * Evaluates the block eagerly and passes the Throwable it returns to KeyStoreError.
 */
package app.error

class WrappedBlockErrorC(
    block: () -> Throwable
) : KeyStoreError(block())
