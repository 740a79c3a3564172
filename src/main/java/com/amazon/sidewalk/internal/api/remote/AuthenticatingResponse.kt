/*
 * The remote-device authentication answer: the two certificates, the signature, the transaction
 * id and the request hash, all passed on unread, in the shared error envelope.
 */
package com.amazon.sidewalk.internal.api.remote

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.ErrorResponse

@Keep
internal class AuthenticatingResponse(
    val ed25519Cert: String,
    val p256r1Cert: String,
    val signature: String,
    val transactionId: String,
    val requestHash: String,
    haloCommands: List<String>? = null,
    error: ErrorReport? = null,
) : ErrorResponse(haloCommands, error)
