/*
 * Catch-all RESP_TIME failure whose message is "Unknown error: " followed by the message of the
 * block's Throwable.
 */
package app.error

class UnknownRespTimeError(
    block: () -> Throwable
) : RespTimeError(block())
