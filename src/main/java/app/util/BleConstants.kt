/*
 * Holds the fixed BLE service, characteristic and descriptor UUIDs, together with timing and size
 * limits for the Bluetooth connection code.
 */
package app.util

import java.util.UUID
import java.util.concurrent.TimeUnit

object BleConstants {
    val SIDEWALK_SERVICE_UUID: UUID = UUID.fromString("0000FE03-0000-1000-8000-00805F9B34FB")

    val PRIMARY_CHARACTERISTIC_UUID: UUID = UUID.fromString("74F996C9-7D6C-4D58-9232-0427AB61C53C")

    val SECONDARY_CHARACTERISTIC_UUID: UUID = UUID.fromString("B32E83C0-FECE-47C1-9015-53B7E7F0D2FE")

    /**
     * The Client Characteristics Configuration Descriptor.
     */
    val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    /**
     * Timing values are kept in milliseconds and converted from seconds by TimeUnit, so 10 seconds
     * becomes 10000.
     */
    val CONNECT_TIMEOUT_MS: Long = TimeUnit.SECONDS.toMillis(10L)

    val SCAN_TIMEOUT_MS: Long = TimeUnit.SECONDS.toMillis(10L)

    val RETRY_DELAY_MS: Long = TimeUnit.SECONDS.toMillis(1L)

    /**
     * Both size ranges are closed and include both ends; IntRange.contains can check a size
     * against them.
     */
    val PAYLOAD_SIZE_RANGE: IntRange = 1..255

    internal val CHUNK_SIZE_RANGE: IntRange = 1..326
}
