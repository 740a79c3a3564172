/*
 * Result of a registration: Success carries the wireless device and sidewalk ids, and Failure
 * carries the thrown exception.
 */
package com.amazon.sidewalk.result

/**
 * The result of registering Sidewalk device.
 */
sealed class RegisterResult {

    /**
     * Successful device registration.
     */
    class Success(
        val wirelessDeviceId: String,
        val sidewalkId: String
    ) : RegisterResult()

    class Failure(val exception: Throwable) : RegisterResult()
}
