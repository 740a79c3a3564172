/*
 * Turns every RESP_TIME failure subtype into one fixed, readable message string.
 */
package app.error

import app.util.HexByteFormatter

/**
 * Sealed, so the exhaustive when below must gain a branch for any new subclass before it compiles.
 */
sealed class RespTimeError(cause: Throwable? = null) : Throwable(cause) {

    /**
     * Final, so subclasses can't override it. Branches built on the cause print "null" if the
     * cause or its message is null. Payload branches report size and bytes: a 3-byte
     * InvalidRespTimePayloadError gives "expected size=12, actual size=3" plus three
     * HexByteFormatter outputs joined with no separator.
     */
    final override val message: String
        get() = when (this) {
            is EndNodeGetTimeError ->
                "EndNodeGetTimeError: ${this.cause?.message}"
            is GatewayGetTimeError ->
                "GatewayGetTimeError: ${this.cause?.message}"
            is NotifyProxyRespTimeDecodeError ->
                "Decode NOTIFY_PROXY_RESP_TIME failed: ${this.cause?.message}"
            is RespTimeDecodeError ->
                "Decode RESP_TIME failed: ${this.cause?.message}"
            is InvalidNotifyProxyRespTimeAddressError ->
                "Invalid NOTIFY_PROXY_RESP_TIME address, cmdCls=${this.cmdCls}, cmdId=${this.cmdId}"
            is InvalidRespTimeAddressError ->
                "Invalid RESP_TIME address, cmdCls=${this.cmdCls}, cmdId=${this.cmdId}"
            is InvalidNotifyProxyRespTimePayloadError ->
                "Invalid NOTIFY_PROXY_RESP_TIME payload, " +
                        "expected size=25, actual size=${this.payload.size}, " +
                        "payload=${this.payload.joinToString("") { HexByteFormatter(it) }}"
            is InvalidRespTimePayloadError ->
                "Invalid RESP_TIME payload, " +
                        "expected size=12, actual size=${this.payload.size}, " +
                        "payload=${this.payload.joinToString("") { HexByteFormatter(it) }}"
            is UnknownRespTimeError ->
                "Unknown error: ${this.cause?.message}"
        }
}
