/*
 * KeyStoreError whose constructor argument is whatever Throwable the block returns when the object
 * is built.
 */
package app.error

class WrappedBlockErrorD(
    block: () -> Throwable
) : KeyStoreError(block())
