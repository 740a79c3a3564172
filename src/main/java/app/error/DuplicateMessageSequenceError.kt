/*
 * MessageError that records a numeric code together with an Operation value.
 */
package app.error

import app.codec.Operation

class DuplicateMessageSequenceError(
    val code: Int,
    val operationCode: Operation
) : MessageError()
