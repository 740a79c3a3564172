package com.amazon.sidewalk.result

/**
 * The result of remote device authentication.
 */
sealed class AuthenticateRemoteDeviceResult {

    /**
     * Successful authentication.
     */
    class Success(
        val ed25519Cert: String,
        val p256r1Cert: String,
        val signature: String,
        val transactionId: String,
        val requestHash: String
    ) : AuthenticateRemoteDeviceResult()

    /**
     * Unsuccessful authentication.
     *
     * @property exception Exception thrown on failure.
     */
    class Failure(
        val exception: Throwable
    ) : AuthenticateRemoteDeviceResult()
}
