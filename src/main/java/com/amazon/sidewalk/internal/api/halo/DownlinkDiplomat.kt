/*
 * Nested data classes that mirror a downlink JSON tree: a body list of commands, each with a v1
 * list whose data holds device info entries. The @Keep marks stop shrinking from renaming or
 * removing these classes.
 */
package com.amazon.sidewalk.internal.api.halo

import androidx.annotation.Keep

/**
 *  @hide
 */
@Keep
internal data class DownlinkDiplomat(val body: List<Body>) {

    @Keep
    data class Body(val command: Command) {

        @Keep
        data class Command(val v1: List<V1>) {

            @Keep
            data class V1(val data: V1Data) {

                @Keep
                data class V1Data(val deviceInfo: List<DeviceInfo>) {

                    @Keep
                    data class DeviceInfo(val general: DeviceInfoGeneral, val data: DeviceInfoData) {

                        /**
                         * Holds the device id and the time, in milliseconds, until which the
                         * entry's payload is valid.
                         */
                        @Keep
                        data class DeviceInfoGeneral(val deviceId: String, val validUntilInMs: Long)

                        @Keep
                        data class DeviceInfoData(val payload: String)
                    }
                }
            }
        }
    }
}
