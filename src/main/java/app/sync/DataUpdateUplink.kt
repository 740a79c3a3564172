/*
 * Holds a data update's payload and fields, with both FlagPair flags false.
 */
package app.sync

class DataUpdateUplink(
    val payload: ByteArray,
    val rssi: Int,
    val txId: String,
    val flags: Int,
) : FlagPair(false, false)
