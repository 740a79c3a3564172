/*
 * Hands the session's endpoint, beacon, Bluetooth, codecs, keys and logger to a fresh uploader,
 * then uploads metrics, waiting up to timeoutMillis for each read.
 */
package com.amazon.sidewalk.internal.d2d

import app.halo.uplink.MetricsUploader

/**
 * Uploads the session's metrics for its endpoint, waiting up to timeoutMillis for each read
 */
internal class CoverageFlowWrapper(private val session: DeviceSession, val timeoutMillis: Long) {
    suspend operator fun invoke() {
        // The endpoint id is both the uploader's and the upload's address; the session's values
        // are read when invoked, not at construction.
        MetricsUploader(
            endpointId = session.endpointId,
            rawBeacon = session.rawBeacon,
            bleConnector = session.bluetooth,
            amaCodec = session.amaCodec,
            flexCodec = session.flexCodec,
            masterKey = session.masterKey,
            keyManager = session.keyManager,
            aslCodec = session.aslCodec,
            collector = session.resolver,
            logger = session.logger
        ).uploadMetrics(endpointId = session.endpointId, timeoutMillis = timeoutMillis)
    }
}
