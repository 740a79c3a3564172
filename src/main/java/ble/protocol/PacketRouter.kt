/*
 * Runs a receive loop that reads BLE frames, decodes each into a ParsedPacket and passes it to a
 * handler from the EmitterLookup. Only frames whose header entry 1 equals the apostrophe delimiter
 * are decrypted with masterKey and decoded into a Packet. selectEmitter then routes those by
 * opcode, and all others by their control code alone.
 */
package ble.protocol

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.error.AccessoryReadTimeoutError
import app.solnenex.FlexCodec
import app.frame.ByteArraySource
import app.state.SidewalkBleConnector
import app.stream.Chunker
import com.amazon.sidewalk.SidewalkLogLevel
import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeEleven
import diplomat.dsl.OpcodeTwo
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import app.util.HexByteFormatter

class PacketRouter(
    private val bluetooth: SidewalkBleConnector,
    private val amaCodec: Chunker,
    private val flexCodec: FlexCodec,
    private val masterKey: ByteArray,
    private val aslCodec: AslCodec,
    private val logger: AndroidSidewalkLogger,
    private val errorEmitter: ErrorEmitter,
    private val lut: EmitterLookup
) {
    suspend fun runLoop() {
        while (coroutineContext.isActive) {
            try {
                val packet: ByteArray = bluetooth.readMessage(amaCodec)
                val parsed = decodePacket(packet)
                selectEmitter(parsed)?.handle(parsed)
            } catch (_: AccessoryReadTimeoutError) {
                yield()
            } catch (e: Throwable) {
                logger.log(SidewalkLogLevel.ERROR, "Failed to dispatch BLE packet, error=$e")
                errorEmitter.sendError(e)
            }
            // Checked after every attempt, so the loop ends on cancellation or when the link
            // drops.
            if (!bluetooth.isConnected) break
            yield()
        }
    }

    private suspend fun decodePacket(
        packet: ByteArray
    ): ParsedPacket {
        val frame = ByteArraySource(packet)
        val flexHeader = flexCodec.readHeader(frame, true)
        // Header entry 1 holds the control code that picks both decoding and routing.
        val controlCode = flexHeader[1].data

        return when (controlCode.joinToString("", transform = HexByteFormatter)) {

            Delimiters.APOSTROPHE.joinToString("", transform = HexByteFormatter) -> {
                // The same frame is decrypted with masterKey, then the plaintext and header entry
                // 16 go to aslCodec to build the Packet.
                val secure = flexCodec.decodeSecurely(frame, flexHeader, masterKey)
                val key = flexHeader[16].data
                ParsedPacket(packet, flexHeader, aslCodec.decode(ByteArraySource(secure), key))
            }

            Delimiters.DOUBLE_QUOTE.joinToString("", transform = HexByteFormatter) -> {
                ParsedPacket(packet, flexHeader, null)
            }

            else -> ParsedPacket(packet, flexHeader, null)
        }
    }

    private fun selectEmitter(packet: ParsedPacket): RequestHandler? {

        val controlCode = packet.flexHeader[1].data

        // Control codes are compared as hex strings, the same form the lookup keys use.
        if (controlCode.joinToString("", transform = HexByteFormatter) ==
            Delimiters.APOSTROPHE.joinToString("", transform = HexByteFormatter)) {
            packet.asl?.run {
                // Opcode 2 is keyed by command id, opcode 11 by the shifted sequence.
                when (header.address.value) {
                    OpcodeTwo.INSTANCE.opcode -> {
                        return lut.findCommandEmitter(header.address.extra, controlCode)
                    }

                    OpcodeEleven.INSTANCE.opcode -> {
                        return lut.findShiftedEmitter(controlCode)
                    }
                }
            }
            // Reached when asl is null or its opcode is neither 2 nor 11.
            return lut.findEmitter(controlCode)
        } else {
            return lut.findEmitter(controlCode)
        }
    }
}
