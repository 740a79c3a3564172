package com.amazon.sidewalk.internal.d2d

import android.bluetooth.BluetoothManager
import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.error.TimedBlockError14
import app.error.TimedBlockError15
import app.keys.SidewalkAccountManager
import app.norveto.AuthMaterial
import app.norveto.SidewalkAuthRepository
import app.solnenex.FlexCodec
import app.state.SidewalkBleConnector
import app.timesync.TimeSyncManager
import beacon.DiscoveredBeacon
import beacon.scan.BeaconAdvertisement
import beacon.scan.DeviceScanner
import beacon.scan.TransportLabel
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudSecureConnect
import hosts.CloudStandIn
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** Secure connect through D2dRegistrationManager against the cloud and device stand-ins. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class D2dRegistrationManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = AndroidSidewalkLogger()
    private val cloud = CloudStandIn().start()
    private val standIn by lazy { DeviceStandIn("11:22:33:44:55:66", "SW-1") }
    private lateinit var flex: FlexCodec
    private lateinit var device: DeviceSecureSession
    private lateinit var keys: SidewalkAccountManager
    private lateinit var manager: D2dRegistrationManager
    private lateinit var connector: SidewalkBleConnector
    private lateinit var registrar: EdgeDeviceRegistrar
    private lateinit var timeSync: TimeSyncManager

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        val halo = HaloApiClient.createApi(app)
        val repository = SidewalkAuthRepository(app, halo, provider, logger)
        flex = FlexCodec(app, repository, logger)
        device = DeviceSecureSession(DeviceLink(standIn, flex), flex)
        CloudSecureConnect(cloud, flex)
        val now = System.currentTimeMillis() / 1000
        cloud.devices += CloudStandIn.Device("0123456789abcdef".repeat(4), "b1c2d3e4f5", txIds = mutableMapOf(now - 60 to "0102030405", now + 900 to "0a0b0c0d0e"))
            .apply { keys["challenge"] = device.challengeKey }
        val authApi = AuthApi.create()
        keys = SidewalkAccountManager(app, authApi, RingClientsApiService.create(), provider, logger)
        runBlocking { keys.removeStored("b1c2d3e4f5") }  // a key stored by an earlier test
        val service = SidewalkApiClient.createService(app, "v1")
        manager = D2dRegistrationManager(app, provider, service, halo, repository, keys, logger)
        connector = SidewalkBleConnector(app, DeviceScanner(app, repository, logger), logger)
        registrar = EdgeDeviceRegistrar(provider, service, logger, keys, repository)
        timeSync = TimeSyncManager(app, halo, provider, connector, logger, flex, AslCodec(logger))
    }

    @After
    fun tearDown() {
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    /** A beacon in registration state 1; payload type 4 with kind 1 is one the cloud doesn't recognize. */
    private fun secureConnect(recognized: Boolean) = runBlocking {
        val beacon = BeaconAdvertisement(TransportLabel(1), if (recognized) 0 else 4, 2, 1, 0, 1, "0102030405", ByteArray(0), null, null)
        val found = DiscoveredBeacon(standIn.name, "b1c2d3e4f5", -60, standIn.device, beacon, AuthMaterial("b1c2d3e4f5", emptyMap(), "0123456789", null, null))
        manager.registerDevice(connector, found, flex, AslCodec(logger), timeSync, registrar, DeregisterStrategy.DEFAULT)
    }

    @Test
    fun bothSidesDeriveTheKeyAndAWrittenMessageComesBackThroughSubscribe() = runBlocking {
        val connection = secureConnect(recognized = true)
        // Command 7 gave the phone the key the device now runs the session with; it is stored.
        assertArrayEquals(device.link.key, keys.loadEncrypted("b1c2d3e4f5"))
        assertEquals(
            listOf("halo/ChallengeRequest", "halo/ChallengeResponse", "GetBleCapability/", "StartBleRegistration/", "ChannelSetup/PerformKeyExchange/"),
            cloud.requests.mapNotNull { it.path?.substringAfter("/public/v1/", "")?.ifEmpty { null } },
        )

        val received = async { connection.subscribe().first() }
        // Past the 2 s after which the handshake's acknowledged writes drop a link left unanswered.
        delay(2500)
        assertTrue(connection.write(SidewalkMessage(byteArrayOf(1, 2, 3), MessageDescriptor(MessageType.Set, 7))) is SidewalkResult.Success)
        val message = (withTimeout(10_000) { received.await() } as SidewalkResult.Success).value
        assertArrayEquals(byteArrayOf(1, 2, 3), message.message)
        assertEquals(MessageType.Response, message.descriptor.type)
        assertTrue(connection.isAvailable())
        connection.disconnect()
        Unit
    }

    @Test
    fun coverageEventsAndTheReportArriveAndAStoppedTestLetsMetricsUpload() = runBlocking {
        val connection = secureConnect(recognized = true)
        val report = CompletableDeferred<Unit>()
        val run = async {
            connection.startCoverageTest(SidewalkCoverageTestConfig(pingInterval = 1, testDuration = 3, shouldReceivePingPongProgress = true))
                .map { (it as SidewalkResult.Success).value }
                .onEach { if (it is TestReportEvent) report.complete(Unit) }
                .toList()
        }
        withTimeout(20_000) { report.await() }
        // While the test runs, metrics are refused.
        assertTrue((connection.uploadDeviceMetrics() as SidewalkResult.Failure).exception!!.message!!.endsWith("A previous coverage test is still on going."))
        connection.stopCoverageTest()
        val events = withTimeout(10_000) { run.await() }

        // Three pings, the first two answered: TX, RX, TX, RX, TX, missing pong.
        assertEquals(
            listOf(TestStart::class, PingEvent::class, PongEvent::class, PingEvent::class, PongEvent::class, PingEvent::class, MissingPongEvent::class, CollectingReport::class, TestReportEvent::class),
            events.map { it::class },
        )
        assertEquals(3, (events[0] as TestStart).testDuration)
        val pong = events[4] as PongEvent
        assertEquals(listOf(2, 1, -78, 9, 3), listOf(pong.id, pong.linkType, pong.rssi, pong.snr, (events[6] as MissingPongEvent).id))
        val data = (events.last() as TestReportEvent).data
        assertEquals(listOf(3, 2, -76, 8, 14), listOf(data.totalPkts, data.totalPongs, data.meanRssi, data.meanSnr, data.outputPower))
        assertEquals(listOf(2.0, 1.0), listOf(data.stdRssi, data.stdSnr))

        assertTrue(connection.uploadDeviceMetrics() is SidewalkResult.Success)
        connection.disconnect()
        Unit
    }

    @Test
    fun aMetricsRecordTheDeviceNeverSendsFailsTheUpload() = runBlocking {
        val connection = secureConnect(recognized = true)
        device.metricsCount = 3
        val result = connection.uploadDeviceMetrics(3000) as SidewalkResult.Failure
        assertTrue(result.exception!!.message, result.exception!!.message!!.startsWith("Failed to upload 1 out of 3 expected metrics"))
        connection.disconnect()
        Unit
    }

    @Test
    fun aDeviceThatEchoesOtherBytesFailsWithRandomAMismatch() {
        device.echo = { it.reversedArray() }
        val error = assertThrows(TimedBlockError14::class.java) { secureConnect(recognized = false) }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is TimedBlockError15 })
        assertTrue(error.message, error.message!!.contains("RandomA sent("))
    }
}
