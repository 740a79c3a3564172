package com.amazon.sidewalk.internal.d2d

import android.bluetooth.BluetoothManager
import app.bridge.AndroidSidewalkLogger
import app.bridge.SidewalkConnectionImpl
import app.codec.AslCodec
import app.keys.SidewalkAccountManager
import app.norveto.AuthMaterial
import app.norveto.SidewalkAuthRepository
import app.solnenex.FlexCodec
import app.state.SidewalkBleConnector
import app.util.ContextGuard
import beacon.DiscoveredBeacon
import beacon.scan.BeaconAdvertisement
import beacon.scan.DeviceScanner
import beacon.scan.TransportLabel
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.CollectingReport
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.MissingPongEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.PingEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.PongEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.TestReportEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.TestStart
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.RequestUtils
import com.amazon.sidewalk.internal.api.ResponseParser
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudStandIn
import hosts.DeviceLink
import hosts.DeviceSecureSession
import hosts.DeviceStandIn
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The session over a secured link whose key both ends hold, as D2dRegistrationManager builds it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class DeviceSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = AndroidSidewalkLogger()
    private val cloud = CloudStandIn().start()
    private lateinit var device: DeviceSecureSession

    @After
    fun tearDown() {
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    private fun connection(): SidewalkConnection = runBlocking {
        AndroidKeyStoreStandIn.install()
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        val now = System.currentTimeMillis() / 1000
        cloud.devices += CloudStandIn.Device("0123456789abcdef".repeat(4), "ep-1", txIds = mutableMapOf(now - 60 to "0102030405", now + 900 to "0a0b0c0d0e"))
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val standIn = DeviceStandIn("11:22:33:44:55:66", "SW-1")
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        val halo = HaloApiClient.createApi(app)
        val repository = SidewalkAuthRepository(app, halo, provider, logger)
        val flex = FlexCodec(app, repository, logger)
        device = DeviceSecureSession(DeviceLink(standIn, flex).apply { key = ByteArray(16) { 9 } }, flex)
        val connector = SidewalkBleConnector(app, DeviceScanner(app, repository, logger), logger)
        val beacon = BeaconAdvertisement(TransportLabel(1), 0, 2, 0, 0, 1, "0102030405", ByteArray(0), null, null)
        connector.connectProfile(DiscoveredBeacon(standIn.name, "ep-1", -60, standIn.device, beacon, AuthMaterial("ep-1", emptyMap(), "smsn", null, null)))
        connector.enableNotifications()
        val chunker = connector.readDeviceInfo()
        connector.initializeAccessory()
        val authApi = Retrofit.Builder().baseUrl(RequestUtils.baseUrl("https://auth.example/"))
            .addConverterFactory(GsonConverterFactory.create(ResponseParser.gson)).build().create(AuthApi::class.java)
        val keys = SidewalkAccountManager(app, authApi, RingClientsApiService.create(), provider, logger)
        val registrar = EdgeDeviceRegistrar(provider, SidewalkApiClient.createService(app, "v1"), logger, keys, repository)
        val session = DeviceSession(
            app, standIn.name, "ep-1", "model", beacon, DataFormat("ASL", 0), connector, chunker, keys, ByteArray(16) { 9 },
            flex, AslCodec(logger), provider, repository, halo, logger, AtomicBoolean(false), ContextGuard(app), registrar,
            DeregisterStrategy.DEFAULT,
        )
        session.otaDeviceScope.launch { session.start() }
        SidewalkConnectionImpl(session, logger)
    }

    @Test
    fun coverageEventsAndTheReportArriveAndAStoppedTestLetsMetricsUpload() = runBlocking {
        val connection = connection()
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
        val connection = connection()
        device.metricsCount = 3
        val result = connection.uploadDeviceMetrics(3000) as SidewalkResult.Failure
        assertTrue(result.exception!!.message, result.exception!!.message!!.startsWith("Failed to upload 1 out of 3 expected metrics"))
        connection.disconnect()
        Unit
    }
}
