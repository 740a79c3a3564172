/*
 * Calls block once when built and hands its Throwable to the RespTimeError base.
 */
package app.error

class EndNodeGetTimeError(block: () -> Throwable) : RespTimeError(block())
