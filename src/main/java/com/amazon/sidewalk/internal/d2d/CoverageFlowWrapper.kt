/*
 * Hands the session's endpoint, beacon, Bluetooth, codecs, keys and logger to a fresh uploader,
 * then uploads metrics for the stored timestamp.
 */
package com.amazon.sidewalk.internal.d2d

import app.halo.uplink.MetricsUploader

/**
 * Uploads the session's metrics for its endpoint at the given timestamp
 */
internal class CoverageFlowWrapper(private val session: D2dSession, val timestamp: Long) {
    suspend operator fun invoke() {
        // The endpoint id is both neighbor and upload address; the resolver value is read when
        // invoked, not at construction.
        MetricsUploader(
            neighborAddress = session.endpointId,
            rawBeacon = session.rawBeacon,
            bluetooth = session.bluetooth,
            amaCodec = session.amaCodec,
            flexCodec = session.flexCodec,
            masterKey = session.masterKey,
            keyManager = session.keyManager,
            aslCodec = session.aslCodec,
            resolverJob = session.resolver.value,
            logger = session.logger
        ).uploadMetrics(address = session.endpointId, timestamp = timestamp)
    }
}
