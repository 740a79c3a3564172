/*
 * Holds the crypto service's reply as Data entries by key, each carrying a payload or an
 * ErrorReport, with every field nullable.
 */
package com.amazon.sidewalk.internal.api.crypto

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport

@Keep
internal data class PerformCryptoServerResponse(
    val responseData: Map<String, Data>
) {
    @Keep
    internal data class Data(val payload: String?, val seqNo: Int?, val type: String?, val error: ErrorReport?)
}
