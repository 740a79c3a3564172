package app.error

/**
 * A CoverageTestException subclass carrying an integer response code, set once and read through
 * code.
 */
class DeviceStatusError(val code: Int) : CoverageTestException()
