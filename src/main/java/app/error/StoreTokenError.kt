/*
 * Calls the block once during construction and hands its Throwable to KeyStoreError.
 */
package app.error

class StoreTokenError(
    block: () -> Throwable
) : KeyStoreError(block())
