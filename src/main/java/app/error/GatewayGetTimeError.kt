/*
 * Calls block once when built and hands its Throwable to the RespTimeError base.
 */
package app.error

class GatewayGetTimeError(block: () -> Throwable) : RespTimeError(block())
