/*
 * Defines the values used to pick out a BLE device, by advertised name (deprecated) or by endpoint
 * ID, and supplies a factory for anonymous descriptors.
 */
package com.amazon.sidewalk.device

/**
 * Represents a BLE device that may be a Sidewalk device.
 */
interface SidewalkDeviceDescriptor {
    /**
     * Device name to match against BLE device name advertisement.
     */
    @Deprecated(message = "Use endpointIdFilter instead for device filtering.")
    val nameFilter: String

    /**
     * Endpoint ID to match against the device's endpoint ID.
     */
    val endpointIdFilter: String

    /**
     * True only when both filters are empty, so a descriptor carrying just an endpoint ID is not
     * empty.
     */
    fun isEmpty(): Boolean {
        return nameFilter.isEmpty() && endpointIdFilter.isEmpty()
    }

    /**
     * Both factory parameters default to empty strings, so create() with no arguments returns a
     * descriptor whose isEmpty is true.
     */
    companion object {
        /**
         * Creates a Device descriptor with the provided values.
         *
         * @param[nameFilter]
         *          Device name to match against BLE device name advertisement.
         *
         * @param[endpointIdFilter]
         *          Endpoint ID to match against the device's endpoint ID.
         */
        fun create(
            nameFilter: String = "",
            endpointIdFilter: String = ""
        ): SidewalkDeviceDescriptor = object : SidewalkDeviceDescriptor {
            override val nameFilter = nameFilter
            override val endpointIdFilter = endpointIdFilter
        }
    }
}
