/*
 * Waits the BLE retry delay, then removes the stored key for smsn if the BLE link is still down.
 */
package com.amazon.sidewalk.internal.d2d

import app.util.BleConstants
import kotlinx.coroutines.delay

internal suspend fun delayedCheck(svc: D2dHandshake, smsn: String) {
    delay(BleConstants.RETRY_DELAY_MS)
    // runCatching discards any exception from removal.
    if (!svc.bleConnector.bleManager.isConnected()) runCatching { svc.keyManager.removeStored(smsn) }
}
