/*
 * KeyStoreError built from the block's Throwable; any exception the block throws escapes the
 * constructor.
 */
package app.error

class LoadTokenError(
    block: () -> Throwable
) : KeyStoreError(block())
