/*
 * MessageError that records a numeric code together with an Operation value.
 */
package app.error

import app.codec.Operation

class OperationCodedError(
    val code: Int,
    val operationCode: Operation
) : MessageError()
