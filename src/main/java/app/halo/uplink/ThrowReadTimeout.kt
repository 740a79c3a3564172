/*
 * Suspend function that always fails by throwing the accessory read timeout error.
 */
package app.halo.uplink

import app.error.AccessoryReadTimeoutError

private val throwReadTimeout: suspend () -> Nothing = { throw AccessoryReadTimeoutError.INSTANCE }
