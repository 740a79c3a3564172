/*
 * Calls the block once during construction and hands its Throwable to KeyStoreError.
 */
package app.error

class WrappedBlockErrorA(
    block: () -> Throwable
) : KeyStoreError(block())
