/*
 * Factory-resets a device through the deregistrar, passing the first auth entry and the strategy's
 * reset timeout.
 */
package com.amazon.sidewalk.internal.d2d

internal suspend fun factoryReset(
    svc: D2dHandshake,
    auths: List<String>,
    endpointId: String,
    truncatedSmsn: String
) {
    // first() throws on an empty auths list, so at least one entry is required.
    svc.deregistrar.factoryResetDevice(
        auths.first(),
        svc.deregisterStrategy.resetTimeoutMillis(),
        svc.bleConnector,
        svc.amaCodec,
        endpointId,
        truncatedSmsn
    )
}
