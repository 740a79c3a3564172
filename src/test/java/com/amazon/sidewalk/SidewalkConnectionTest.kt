/*
 * Runs the public Sidewalk API from end to end against a CloudStandIn server and a DeviceStandIn
 * driven by DeviceSecureSession. The init block installs AndroidKeyStoreStandIn, points the
 * library at the server, grants scanning, attaches the secure-connect and gateway handlers to the
 * server, and adds the account with the device's challenge key. Kotlin runs initializers in
 * declaration order, so all of this happens before the sidewalk property below is built. connect()
 * clears cached keys, starts advertising, and connects either by SMSN or by endpoint id. The tests
 * cover secure connect with a time sync and a failed handshake, two message round trips, a
 * coverage test followed by a metrics upload, and registration.
 */
package com.amazon.sidewalk

import app.solnenex.FlexCodecTest
import app.util.hexToByteString
import beacon.scan.DeviceScannerTest
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import java.util.UUID
import hosts.AndroidKeyStoreStandIn
import hosts.CloudGateway
import hosts.CloudRegistration
import hosts.CloudSecureConnect
import hosts.CloudStandIn
import hosts.DeviceRegistration
import hosts.DeviceLink
import hosts.DeviceSecureSession
import hosts.DeviceStandIn
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.CollectingReport
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.MissingPongEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.PingEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.PongEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.TestReportEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.TestStart
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/** Secure connect and the connection's jobs, through Sidewalk, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SidewalkConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().start()
    private val flex = FlexCodecTest.codec(app)
    private val smsn = "5e23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    private val standIn = DeviceStandIn("11:22:33:44:55:88", "SW-C")
    private val device = DeviceSecureSession(DeviceLink(standIn, flex), flex)
    /** Registered, the device advertises a txId; out of box, its truncated SMSN in the long format. */
    private val truncated = hexToByteString(smsn)
    /**
     * Seconds since the epoch, the unit of the account's txId time keys.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Two txIds: 0607080910 at a time a minute ago, and the truncated SMSN at a time 900 s ahead.
     */
    private val account = CloudStandIn.Device(smsn, "c1d2e3f4a5", txIds = mutableMapOf(now - 60 to "0607080910", now + 900 to truncated))
    /**
     * The id bytes 06 07 08 09 10 match the txId 0607080910 held for the account.
     */
    private val beacon = DeviceStandIn.Beacon(id = byteArrayOf(6, 7, 8, 9, 0x10), version = 1)
    private val outOfBox = DeviceStandIn.Beacon(id = CloudRegistration.bytes(truncated), frameIndicator = 1, deviceMode = 1, version = 1)

    init {
        AndroidKeyStoreStandIn.install()
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        DeviceScannerTest.allowScanning(app)
        // Both are built only for their effect on cloud; neither object is kept.
        CloudSecureConnect(cloud, flex)
        CloudGateway(cloud, flex)
        // The device's challenge key is stored on the account before any connection is attempted.
        cloud.devices += account.apply { keys["challenge"] = device.challengeKey }
    }

    @After
    fun tearDown() {
        standIn.stopAdvertising()
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    /**
     * Built after init has set the base URL, and answers every token request with the server's own
     * token.
     */
    private val sidewalk = Sidewalk(app, object : SidewalkAuthProvider {
        override suspend fun getToken() = SidewalkResult.Success(cloud.token)
    })

    /**
     * A connection with no key kept from an earlier test: by SMSN to the device advertising as
     * registered, or by its endpoint id (the truncated SMSN) out of box.
     */
    private fun connect(out: Boolean = false): SidewalkConnection = runBlocking {
        // Clears both ids the account's key can be cached under, so every connect starts a fresh
        // secure session.
        listOf(account.endpointId, truncated).forEach { sidewalk.client.accountCache.removeStored(it) }
        standIn.advertise(if (out) outOfBox else beacon)
        // The cast makes a failed connect end the test with an exception rather than return a
        // value.
        val result = if (out) sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = truncated)) else sidewalk.secureConnectDevice(smsn)
        (result as SidewalkResult.Success).value
    }

    @Test
    fun secureConnectBySmsnAndByDescriptorAfterATimeSync() = runBlocking {
        val bySmsn = connect()
        assertTrue(bySmsn.isAvailable())
        bySmsn.disconnect()

        // A descriptor with no filter fails with EmptyDeviceDescriptor.
        val empty = sidewalk.secureConnect(SidewalkDeviceDescriptor.create()) as SidewalkResult.Failure
        assertEquals(SidewalkError.EmptyDeviceDescriptor, empty.exception)

        // Frame indicator 3: the device asks for time; it advertises as before once it has it.
        device.awaitTime(account, outOfBox)
        standIn.advertise(DeviceStandIn.Beacon(id = outOfBox.id, frameIndicator = 3, deviceMode = 1, version = 1))
        val byDescriptor = sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = truncated)) as SidewalkResult.Success
        // Exactly one time delivery reached the device.
        assertEquals(1, device.times.size)
        assertTrue(byDescriptor.value.isAvailable())
        byDescriptor.value.disconnect()

        // Unrecognized (payload type 4), the device goes through the handshake; an echo of other bytes fails it.
        device.echo = { it.reversedArray() }
        standIn.advertise(DeviceStandIn.Beacon(id = outOfBox.id, frameIndicator = 1, deviceMode = 1, version = 1, header = 4))
        val mismatch = sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = truncated)) as SidewalkResult.Failure
        // The failure message names the RandomA value sent, which the reversed echo no longer
        // matches.
        assertTrue("${mismatch.exception}", mismatch.exception!!.message!!.contains("RandomA sent("))
    }

    @Test
    fun twoWrittenMessagesComeBackAndTheLinkIsAvailableUntilDisconnect() = runBlocking {
        val connection = connect()
        // Subscribed before writing, so both replies are collected.
        val received = async { connection.subscribe().take(2).toList() }
        for ((bytes, id) in listOf(byteArrayOf(1, 2, 3) to 7, byteArrayOf(4, 5) to 8)) {
            assertTrue(connection.write(SidewalkMessage(bytes, MessageDescriptor(MessageType.Set, id))) is SidewalkResult.Success)
        }
        val messages = withTimeout(10_000) { received.await() }.map { (it as SidewalkResult.Success).value }
        // Unlike the connector test, the replies carry the written bytes unchanged and in write
        // order.
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), messages.map { it.message.toList() })
        assertEquals(listOf(MessageType.Response, MessageType.Response), messages.map { it.descriptor.type })
        assertTrue(connection.isAvailable())
        connection.disconnect()
        assertFalse(connection.isAvailable())
    }

    @Test
    fun coverageEventsAndTheReportArriveAndAStoppedTestLetsMetricsUpload() = runBlocking {
        val connection = connect()
        val report = CompletableDeferred<Unit>()
        val run = async {
            // pingInterval 1 with testDuration 3 gives the three pings seen in the events, and
            // TestStart reports the duration of 3.
            connection.startCoverageTest(SidewalkCoverageTestConfig(pingInterval = 1, testDuration = 3, shouldReceivePingPongProgress = true))
                .map { (it as SidewalkResult.Success).value }
                .onEach { if (it is TestReportEvent) report.complete(Unit) }
                .toList()
        }
        withTimeout(20_000) { report.await() }
        // While the test runs, metrics are refused.
        assertTrue((connection.uploadDeviceMetrics() as SidewalkResult.Failure).exception!!.message!!.endsWith("A previous coverage test is still on going."))
        // Stopping the test lets the flow finish, so toList in run returns.
        connection.stopCoverageTest()
        val events = withTimeout(10_000) { run.await() }

        // Three pings, the first two answered: TX, RX, TX, RX, TX, missing pong.
        assertEquals(
            listOf(TestStart::class, PingEvent::class, PongEvent::class, PingEvent::class, PongEvent::class, PingEvent::class, MissingPongEvent::class, CollectingReport::class, TestReportEvent::class),
            events.map { it::class },
        )
        assertEquals(3, (events[0] as TestStart).testDuration)
        val pong = events[4] as PongEvent
        // events[4] is the second pong (id 2), and the third ping's id 3 is the one reported
        // missing.
        assertEquals(listOf(2, 1, -78, 9, 3), listOf(pong.id, pong.linkType, pong.rssi, pong.snr, (events[6] as MissingPongEvent).id))
        val data = (events.last() as TestReportEvent).data
        // totalPkts counts the three pings, and totalPongs the two that were answered.
        assertEquals(listOf(3, 2, -76, 8, 14), listOf(data.totalPkts, data.totalPongs, data.meanRssi, data.meanSnr, data.outputPower))
        assertEquals(listOf(2.0, 1.0), listOf(data.stdRssi, data.stdSnr))

        // The device's records are read; one it announces and never sends fails the upload.
        assertTrue(connection.uploadDeviceMetrics() is SidewalkResult.Success)
        device.metricsCount = 3
        val missing = connection.uploadDeviceMetrics(3000) as SidewalkResult.Failure
        assertTrue(missing.exception!!.message, missing.exception!!.message!!.startsWith("Failed to upload 1 out of 3 expected metrics"))
        connection.disconnect()
        // runBlocking returns its last expression, and JUnit needs a test method that returns
        // Unit.
        Unit
    }

    @Test
    fun registerOverAnOpenConnectionThroughTheSession() = runBlocking {
        // The same key is stored under CloudRegistration.KEY on the account and given to
        // DeviceRegistration, so both sides of the registration share it.
        CloudRegistration(cloud, flex)
        val key = ByteArray(16) { (it * 3).toByte() }
        account.keys[CloudRegistration.KEY] = key
        val registration = DeviceRegistration(device.link, smsn, key)

        // Registering ends the link; a registered device's connection stays open.
        val details = listOf(true, false).map { out ->
            val connection = connect(out)
            (sidewalk.registerDevice(connection) as SidewalkResult.Success).value.also { connection.disconnect() }
        }
        assertEquals(listOf(RegistrationDetail.RegistrationSucceeded, RegistrationDetail.AlreadyRegistered), details)
        // register emits a single result; single() fails if the flow emits more or fewer.
        val result = withTimeout(20_000) { sidewalk.register(connect(out = true)).single() } as RegisterResult.Success
        assertEquals(account.endpointId, result.sidewalkId)
        // The wireless device id is the name-based UUID (nameUUIDFromBytes) of the endpoint id's
        // bytes.
        assertEquals(UUID.nameUUIDFromBytes(account.endpointId.toByteArray()).toString(), result.wirelessDeviceId)
        // The device answered the relayed capability query and challenges, over the session.
        assertEquals(listOf(1, 2), registration.commands.distinct())
    }
}
