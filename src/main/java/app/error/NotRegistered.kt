package app.error

/**
 * A singleton subclass of CoverageTestException with no fields of its own.
 */
object NotRegistered : CoverageTestException()
