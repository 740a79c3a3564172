/*
 * Drives SidewalkBleConnector against a DeviceStandIn through Robolectric's Bluetooth shadows.
 * connected() enables the adapter, builds a DeviceScanner and the connector, and calls
 * connectProfile with a DiscoveredBeacon built by hand. Each test then calls enableNotifications
 * before readDeviceInfo, and the first test also calls initializeAccessory. In the round trip, a
 * DeviceLink decodes the device's writes with the shared FlexCodec and answers them, while a
 * PacketRouter built from the connector, the Chunker returned by readDeviceInfo, the codec and the
 * link key hands the reply to a MessageFlowSource. The second test sends a malformed record and
 * expects readDeviceInfo to throw MtuParseError.
 */
package app.state

import android.bluetooth.BluetoothManager
import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationOne
import app.codec.OperationThree
import app.error.MtuParseError
import app.norveto.AuthMaterial
import app.norveto.SidewalkAuthRepository
import app.solnenex.DstMulticast
import app.solnenex.FlexCodecTest
import app.solnenex.LevelZero
import app.solnenex.SourceAddress
import beacon.DiscoveredBeacon
import beacon.scan.BeaconAdvertisement
import beacon.scan.DeviceScanner
import beacon.scan.TransportLabel
import ble.protocol.BytesKey
import ble.protocol.EmitterLookup
import ble.protocol.ErrorEmitter
import ble.protocol.PacketRouter
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.result.SidewalkResult
import diplomat.dsl.Delimiters
import hosts.DeviceLink
import hosts.DeviceStandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import sidewalk.channel.MessageFlowSource

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SidewalkBleConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = AndroidSidewalkLogger()
    /**
     * The same codec serves the connector side and the DeviceLink, so frames written by one decode
     * on the other.
     */
    private val flex = FlexCodecTest.codec(app)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun connected(): Pair<DeviceStandIn, SidewalkBleConnector> {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val device = DeviceStandIn("11:22:33:44:55:66", "SW-1")
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success("token")
        }
        val scanner = DeviceScanner(app, SidewalkAuthRepository(app, HaloApiClient.createApi(app), provider, logger), logger)
        val connector = SidewalkBleConnector(app, scanner, logger)
        val beacon = BeaconAdvertisement(TransportLabel(1), 0, 2, 0, 0, 0, "0102030405", ByteArray(0), null, null)
        val scanned = DiscoveredBeacon(device.name, "ep-1", -60, device.device, beacon, AuthMaterial("ep-1", emptyMap(), "smsn", null, null))
        // connectProfile is given a DiscoveredBeacon built here rather than one found by a scan,
        // so the scanner only has to exist.
        runBlocking { connector.connectProfile(scanned) }
        return device to connector
    }

    @Test
    fun setsUpTheLinkAndCarriesFlexAndAslFramesBothWays() = runBlocking {
        val (device, connector) = connected()
        // The link key must be set before any secured frame reaches the link, and the PacketRouter
        // below is built with this same key.
        val link = DeviceLink(device, flex).apply { key = ByteArray(16) { 3 } }
        connector.enableNotifications()
        val chunker = connector.readDeviceInfo()
        connector.initializeAccessory()
        // The Chunker returned by readDeviceInfo takes its fragment length from what the device
        // reported during that call.
        assertEquals(20, chunker.fragmentLength)
        // The decoded set-up writes the device received, in the order they arrived.
        assertEquals(listOf("0814", "081c"), link.messages.map(::hex))

        // The device answers a Set with a Response carrying the request's payload reversed.
        link.onRequest = { request ->
            val asl = request.asl!!
            link.reply(request, OperationThree, asl.header.address.value, asl.header.address.extra, asl.payload.reversedArray())
        }
        // One ErrorEmitter is shared by the source and the router, so the router can report
        // failures to whoever observes the source.
        val errors = ErrorEmitter()
        val source = MessageFlowSource(errors)
        val reader = PacketRouter(
            connector, chunker, flex, link.key!!, AslCodec(logger), logger, errors,
            EmitterLookup(BytesKey(Delimiters.APOSTROPHE) to source),
        )
        // runLoop keeps reading notifications until cancelled, so it must be running before the
        // request goes out.
        val loop = launch { reader.runLoop() }
        // Subscribed before the write, so first() is already waiting when the reply is routed.
        val received = async { source.observeUpdates().first() }
        val payload = ByteArray(50) { it.toByte() }
        // The 50 payload bytes alone exceed the 14+17+17 = 48 that three 20-byte frames carry, so
        // the request takes at least four writes.
        val asl = AslCodec(logger).encode(true, null, OperationOne, 5, 0x10D, payload)
        // The source address is the same Delimiters.APOSTROPHE value that the EmitterLookup is
        // keyed on.
        connector.bleManager.writeChunks(
            chunker, flex.encodeSecurely(SourceAddress(Delimiters.APOSTROPHE), DstMulticast(link.address), LevelZero.INSTANCE, link.key!!, asl, "ep-1")
        )

        val message = withTimeout(15_000) { received.await() }
        // The device saw exactly one request, and its ASL payload arrived whole after reassembly.
        assertArrayEquals(payload, link.requests.single().asl!!.payload)
        assertTrue(device.writes.size > 3)
        assertArrayEquals(payload.reversedArray(), message.message)
        assertEquals(MessageType.Response, message.descriptor.type)
        // The loop is cancelled before disconnecting, so runLoop stops reading before the
        // connection closes.
        loop.cancel()
        connector.disconnect()
    }

    @Test
    fun aBadTransportRecordFailsTheReadStep() = runBlocking {
        val (device, connector) = connected()
        // The record is sent as soon as notifications are subscribed, so it is the first thing
        // readDeviceInfo reads.
        device.onSubscribed = { device.send(byteArrayOf(0xFE.toByte(), 0x03, 4, 1, 0, 20, 4, 0)) }
        connector.enableNotifications()
        // runBlocking inside the lambda because readDeviceInfo suspends and assertThrows takes a
        // plain function.
        val error = assertThrows(MtuParseError::class.java) { runBlocking { connector.readDeviceInfo() } }
        assertTrue(error.message!!, error.message!!.startsWith("Failed to parse AMA MTU: "))
        connector.disconnect()
    }
}
