/*
 * Wraps a DeviceSession as a SidewalkConnection and logs each call, always logging the call before
 * delegating to the session. Errors from write, disconnect and uploadDeviceMetrics are logged,
 * converted with toSidewalkError and returned as SidewalkResult.Failure instead of being thrown.
 * For subscribe, an upstream error is emitted as a Failure item in the flow. The coverage-test and
 * availability calls add no error handling, so anything the session throws reaches the caller.
 */
package app.bridge

import app.util.logApiCallInfo
import app.util.logException
import app.util.logResult
import app.util.logValue
import app.util.toSidewalkError
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.internal.d2d.DeviceSession
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Default implementation of SidewalkConnection interface
 */
internal class SidewalkConnectionImpl(
        internal val secureCommunicator: DeviceSession,
        val logger: AndroidSidewalkLogger,
) : SidewalkConnection {

    companion object {
        /**
         * Falls back to the fixed name when simpleName is null, so log lines always carry a tag.
         */
        internal val TAG = SidewalkConnection::class.simpleName ?: "SidewalkConnection"
    }

    /**
     * Any Throwable thrown by the session write becomes a Failure result rather than propagating
     * to the caller.
     */
    override suspend fun write(message: SidewalkMessage): SidewalkResult<Unit> {
        val methodName = "write"
        logger.logApiCallInfo(TAG, methodName)
        return try {
            secureCommunicator.write(message)
            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            // Only the failure result is logged for writes
            SidewalkResult.Failure(e.logException(logger, TAG, methodName).toSidewalkError())
                .logResult(logger, TAG, methodName)
        }
    }

    override suspend fun disconnect(): SidewalkResult<Unit> {
        val methodName = "disconnect"
        logger.logApiCallInfo(TAG, methodName)
        // Unlike write, both Success and Failure pass through logResult before being returned.
        val result: SidewalkResult<Unit> = try {
            secureCommunicator.disconnect()
            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, TAG, methodName).toSidewalkError())
        }
        return result.logResult(logger, TAG, methodName)
    }

    /**
     * Returns nothing; the Unit is logged only if the session call returns normally.
     */
    override suspend fun stopCoverageTest() {
        val methodName = "stopCoverageTest"
        logger.logApiCallInfo(TAG, methodName)
        secureCommunicator.stopCoverageTest()
        Unit.logValue(logger, TAG, methodName)
    }

    override fun isAvailable(): Boolean {
        val methodName = "isAvailable"
        logger.logApiCallInfo(TAG, methodName)
        // Reads the live connection state through the session's transport on every call, with no
        // caching.
        val available = secureCommunicator.bluetooth.bleManager.isConnected()
        return available.logValue(logger, TAG, methodName, available.toString())
    }

    override suspend fun uploadDeviceMetrics(duration: Long): SidewalkResult<Unit> {
        val methodName = "uploadDeviceMetrics"
        logger.logApiCallInfo(TAG, methodName)
        val result: SidewalkResult<Unit> = try {
            // The requested duration is clamped to the range 3000..10000
            val clampedDuration = duration.coerceAtMost(10000L).coerceAtLeast(3000L)
            secureCommunicator.uploadDeviceMetrics(clampedDuration)
            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, TAG, methodName).toSidewalkError())
        }
        return result.logResult(logger, TAG, methodName)
    }

    override fun subscribe(): Flow<SidewalkResult<SidewalkMessage>> {
        val methodName = "subscribe"
        logger.logApiCallInfo(TAG, methodName)
        // Each message is wrapped in Success. The catch sits after map, so an upstream failure
        // emits one Failure and then the flow ends.
        return secureCommunicator.subscribe()
            .map<SidewalkMessage, SidewalkResult<SidewalkMessage>> { SidewalkResult.Success(it) }
            .catch { emit(SidewalkResult.Failure(it.logException(logger, TAG, "subscribe").toSidewalkError())) }
            .logValue(logger, TAG, methodName)
    }

    override fun startCoverageTest(config: SidewalkCoverageTestConfig): Flow<SidewalkResult<SidewalkCoverageTestEvent>> {
        val methodName = "startCoverageTest"
        logger.logApiCallInfo(TAG, methodName)
        // The converted config's three fields are passed positionally in the order the session
        // call takes them.
        val localConfig = config.toCoverageTestConfig()
        return secureCommunicator.startCoverageTest(
            localConfig.pingInterval,
            localConfig.testDuration,
            localConfig.shouldReceivePingPongProgress
        ).logValue(logger, TAG, methodName)
    }
}
