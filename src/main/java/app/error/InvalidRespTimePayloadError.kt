/*
 * Carries the rejected RESP_TIME bytes so RespTimeError can print their size and contents.
 */
package app.error

class InvalidRespTimePayloadError(val payload: ByteArray) : RespTimeError()
