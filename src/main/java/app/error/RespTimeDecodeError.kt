/*
 * Calls block once when built and hands its Throwable to the RespTimeError base.
 */
package app.error

class RespTimeDecodeError(block: () -> Throwable) : RespTimeError(block())
