/*
 * Reads bytes through the lookup's default handler.
 */
package ble.protocol

class LutDispatcher(
    val lut: EmitterLookup
) {
    suspend fun readDefault(value: Long): ByteArray {
        // Throws NoSuchElementException when the default entry is absent or is not an Emitter.
        val emitter = this.lut.emitters["default"] as? Emitter
            ?: throw NoSuchElementException("No default emitter provided")
        return emitter.emit(value) as ByteArray
    }
}
