/*
 * The auth-materials sync answer: for each device of the account its SMSN, category, endpoint id
 * (deviceRef) and the txIds it advertises, each under the seed (a time or a counter) it is valid
 * from. In the shared error envelope.
 */
package com.amazon.sidewalk.internal.api.authmaterials

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.ErrorResponse

@Keep
class AuthMaterialsResponse(
    val authMaterial: List<AuthMaterial> = listOf(),
    haloCommands: List<String>? = null,
    error: ErrorReport? = null,
) : ErrorResponse(haloCommands, error) {
    @Keep
    class AuthMaterial(
        val smsn: String?,
        val category: String,
        val calculationSeed: CalculationSeed,
        val value: List<String>,
        val deviceRef: String,
    )

    @Keep
    class CalculationSeed(
        val type: String,
        val value: List<Long>,
    )
}
