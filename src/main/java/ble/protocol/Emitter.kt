/*
 * Produces a value for a numeric input; LutDispatcher expects a ByteArray back.
 */
package ble.protocol

interface Emitter {
    suspend fun emit(value: Long): Any?
}
