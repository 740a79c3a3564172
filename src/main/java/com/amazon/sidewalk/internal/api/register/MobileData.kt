/*
 * The phone's part of a secure-connect registration: its nonce and its X25519 public key, as hex.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep

@Keep
internal class MobileData(
    val nonce: String,
    val publicKey: String,
)
