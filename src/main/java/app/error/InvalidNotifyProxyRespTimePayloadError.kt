/*
 * A RespTimeError that holds a raw byte payload, built through the base's no-argument constructor.
 */
package app.error

class InvalidNotifyProxyRespTimePayloadError(val payload : ByteArray) : RespTimeError()
