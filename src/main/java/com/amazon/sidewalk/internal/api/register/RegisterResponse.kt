package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.ErrorResponse

/**
 * @hide
 */
@Keep
internal class RegisterResponse(
    val sidewalkId: String? = null,
    val smsn: String? = null,
    haloCommands: List<String>? = null,
    val applicationDeviceId: String? = null,
    val isRegistrationComplete: Boolean? = null,
    error: ErrorReport? = null,
) : ErrorResponse(haloCommands, error)
