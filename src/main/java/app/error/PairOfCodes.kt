package app.error

/**
 * A RespTimeError subclass holding two integer codes, set at construction and read back unchanged
 * through first and second.
 */
class PairOfCodes(val first: Int, val second: Int) : RespTimeError()
