/*
 * Lists the registration operations and maps each one to a mode string.
 */
package com.amazon.sidewalk.internal.api.register

/**
 *  @hide
 */
internal enum class DeviceOperation {

    /**
     * Registration API version 1
     */
    RegisterV1,

    /**
     * Registration API version 2
     */
    RegisterV2,

    /**
     * Unified BLE operation
     */
    RegisterUnifiedBLE,

    /**
     * MOBILE_GATEWAY operation support
     */
    SecureConnect;

    /** Mode name of each device operation */
    val mode: String
        get() =
            when (this) {
                // Both API versions give the same mode, so mode alone cannot tell them apart.
                RegisterV1, RegisterV2 -> "REGISTRATION"
                RegisterUnifiedBLE -> "UNIFIED_BLE"
                SecureConnect -> "MOBILE_GATEWAY"
            }
}
