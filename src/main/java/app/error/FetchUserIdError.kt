/*
 * KeyStoreError whose constructor argument is whatever Throwable the block returns when the object
 * is built.
 */
package app.error

class FetchUserIdError(
    block: () -> Throwable
) : KeyStoreError(block())
