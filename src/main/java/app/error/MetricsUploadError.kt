/*
 * MetricsError that holds a status, a sub-code and an untyped list of errors.
 */
package app.error

class MetricsUploadError(
    val status: Int,
    val subCode: Int,
    val errors: List<Throwable>
) : MetricsError()
