/*
 * Stands in for the BLE end device's link layers above GATT, on a DeviceStandIn. When the phone
 * enables notifications it sends the transport record (FE 03, version 3.0, fragmentLength,
 * transactionLength). It reassembles the phone's chunked writes into messages (kept in messages)
 * and chunks its own replies, one frame per notification. Of the messages, the two set-up requests
 * (08 14 GET_DEVICE_INFORMATION, 08 1C GET_DEVICE_FEATURES) get one notification each: the request
 * followed by the device name, or by 00 (no features). Every other message is read as a flex frame
 * (verified and decrypted under key when it carries an auth tag) and, if its payload reads as ASL,
 * as an ASL packet; the result is kept in requests and handed to onRequest, the hook later issues
 * teach their messages. reply() answers a request: ASL under the device's own sequence, in a flex
 * frame from address to the request's source, secured when the request was. The byte formats are
 * the project's own (Chunker, FlexCodec, AslCodec), since both ends speak them; what is sent is
 * computed from what is received. A message that fails to decode is kept in errors.
 *
 * Set-up: val link = DeviceLink(device, flexCodec); the notify hooks of device are then taken.
 */
package hosts

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.Operation
import app.frame.BitReader
import app.frame.ByteArraySource
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.LevelZero
import app.solnenex.Packet
import app.solnenex.SourceAddress
import app.stream.Chunker
import java.io.EOFException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

class DeviceLink(
    val device: DeviceStandIn,
    private val flex: FlexCodec,
    val fragmentLength: Int = 20,
    val transactionLength: Int = 1024,
    val address: ByteArray = byteArrayOf(0x0A, 0x0B, 0x0C, 0x0D, 0x0E),
) {
    /** A phone message read as flex, and as ASL when its payload is ASL. */
    class Request(val flex: Packet, val asl: app.codec.Packet?, val secured: Boolean)

    private val chunker = Chunker(fragmentLength, transactionLength)
    private val aslCodec = AslCodec(AndroidSidewalkLogger())
    private var pending = ByteArray(0)

    /** The session key the device shares with the phone, for secured frames. */
    @Volatile var key: ByteArray? = null
    val messages = CopyOnWriteArrayList<ByteArray>()
    val requests = CopyOnWriteArrayList<Request>()
    val errors = CopyOnWriteArrayList<Throwable>()
    @Volatile var onRequest: (Request) -> Unit = {}
    /** Every whole message; by default set-up requests are answered and the rest read as flex. */
    @Volatile var onMessage: (ByteArray) -> Unit = ::answer

    init {
        device.onSubscribed = {
            device.send(
                byteArrayOf(0xFE.toByte(), 0x03, 3, 0) + short(fragmentLength) + short(transactionLength)
            )
        }
        device.onWrite = ::receive
    }

    /** Chunks message and notifies each frame, the frames of one message together. */
    @Synchronized fun sendMessage(message: ByteArray) = chunker.split(message).forEach { device.send(it) }

    @Synchronized fun reply(to: Request, operation: Operation, commandClass: Int, commandId: Int, payload: ByteArray) {
        val asl = aslCodec.encode(false, null, operation, commandClass, commandId, payload)
        val source = SourceAddress(address)
        val destination = DstUnicast(to.flex.sourceId)
        sendMessage(
            if (to.secured) flex.encodeSecurely(source, destination, LevelZero.INSTANCE, key!!, asl, "device")
            else flex.encode(source, destination, asl)
        )
    }

    fun answer(message: ByteArray) {
        if (message.size == 2 && message[0] == 0x08.toByte()) {
            when (message[1].toInt()) {
                0x14 -> return sendMessage(message + device.name.toByteArray())
                0x1C -> return sendMessage(message + 0)
            }
        }
        try {
            val request = runBlocking { read(message) }
            requests += request
            onRequest(request)
        } catch (e: Throwable) {
            errors += e
        }
    }

    private suspend fun read(message: ByteArray): Request {
        val source = ByteArraySource(message)
        val header = flex.readHeader(source, true)
        val secured = header.hasEntry(35)
        val payload = if (secured) flex.decodeSecurely(source, header, key!!)
        else BitReader(source).readBytes(source.available())
        val packet = Packet(header, payload)
        val asl = runCatching { aslCodec.decode(ByteArraySource(payload), packet.sourceId) }.getOrNull()
        return Request(packet, asl, secured)
    }

    /** Each write is one frame; once the frames make a whole message it goes to onMessage. */
    private fun receive(frame: ByteArray) {
        pending += frame
        val source = ByteArraySource(pending)
        val message = try {
            runBlocking { chunker.decode(BitReader(source), null) } ?: return
        } catch (_: EOFException) {
            return
        }
        pending = pending.copyOfRange(source.position, pending.size)
        messages += message.payload
        onMessage(message.payload)
    }

    private fun short(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
}
