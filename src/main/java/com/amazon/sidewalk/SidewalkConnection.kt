/*
 * Declares what an app can do on the Sidewalk network once it holds a connection: stream incoming
 * messages, write messages, disconnect, check availability, run coverage tests and upload device
 * metrics. Streaming operations return Flows that emit one SidewalkResult per item. One-shot
 * operations are suspend functions that return a single SidewalkResult, except stopCoverageTest,
 * which returns nothing. Only isAvailable is synchronous, so it can be checked without a
 * coroutine.
 */
package com.amazon.sidewalk

import androidx.annotation.IntRange

import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult

import kotlinx.coroutines.flow.Flow

/**
 * The [SidewalkConnection] acts as the connection point to the Sidewalk network of the app with which it was obtained. This is the value where terminal
 * methods should be called when interacting with the Sidewalk network.
 */
public interface SidewalkConnection {

    /**
     * Subscribe to Sidewalk messages for this application.
     *
     * @return A [Flow] of incoming messages.
     */
    public fun subscribe(): Flow<SidewalkResult<SidewalkMessage>>

    /**
     * Write a Sidewalk message.
     */
    public suspend fun write(message: SidewalkMessage): SidewalkResult<Unit>

    /**
     * Disconnects the session associated with this connection.
     */
    public suspend fun disconnect(): SidewalkResult<Unit>

    /**
     * Synchronously indicates whether the network is available for interaction.
     */
    public fun isAvailable(): Boolean

    /**
     * Used to start coverage test for the device
     */
    public fun startCoverageTest(
        config: SidewalkCoverageTestConfig = SidewalkCoverageTestConfig()
    ): Flow<SidewalkResult<SidewalkCoverageTestEvent>>

    /**
     * Used to stop coverage test for the device
     */
    public suspend fun stopCoverageTest()

    /**
     * Used to upload sidewalk device metrics, waiting up to [timeoutMillis] for them to be read.
     */
    public suspend fun uploadDeviceMetrics(
        @IntRange(
            from = READ_METRIC_TIMEOUT_MIN,
            to = READ_METRIC_TIMEOUT_MAX
        ) timeoutMillis: Long = READ_METRIC_TIMEOUT_MIN
    ): SidewalkResult<Unit>

    /**
     * Named companion that holds the inclusive bounds for the timeoutMillis parameter of
     * uploadDeviceMetrics, whose default is the minimum.
     */
    public companion object UploadDeviceMetricsConstants {
        // These are Long so they can serve directly as IntRange bounds and as the Long parameter's
        // default, giving a range of 3 to 10 seconds.
        public const val READ_METRIC_TIMEOUT_MIN: Long = 3000
        public const val READ_METRIC_TIMEOUT_MAX: Long = 10000
    }
}
