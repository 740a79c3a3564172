package app.error

/**
 * A RespTimeError subclass holding two integer counts, set at construction and read back unchanged
 * through first and second.
 */
class PairOfCounts(val first: Int, val second: Int) : RespTimeError()
