/*
 * A DeviceOperationError that carries a type string and an integer code, built through the base's
 * no-argument constructor.
 */
package app.error

class UnsupportedDataFormatError(val type: String, val code: Int) : DeviceOperationError()
