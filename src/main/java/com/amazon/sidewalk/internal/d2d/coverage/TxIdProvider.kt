/*
 * The receiver is cast on every call, so a wrong type fails only when the function is invoked.
 */
package com.amazon.sidewalk.internal.d2d.coverage

// Bound reference to CoverageTestRunner.getTxId, the txId the runner addresses.
internal class TxIdProvider(private val receiver: Any) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        return (receiver as CoverageTestRunner).getTxId()
    }
}
