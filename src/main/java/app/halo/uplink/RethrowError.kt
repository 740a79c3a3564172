/*
 * Suspend function that never returns normally and rethrows the throwable it receives.
 */
package app.halo.uplink

private val rethrowError: suspend (Throwable) -> Nothing = { throw it }
