/*
 * Carries TimeSyncManager.fetchGatewayTime's BitReader and index across a suspension; on resume it
 * keeps the outcome, ORs Int.MIN_VALUE into label and calls fetchGatewayTime again with a null
 * response.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import app.frame.BitReader
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.fetchGatewayTime]. */
class FetchContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var state: Any? = null

    var item: BitReader? = null

    var index: Int = 0

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.fetchGatewayTime(
            response = null,
            continuation = this
        )
    }
}
