package app.error

/**
 * A RespTimeError subclass holding two integer counts, set at construction and read back unchanged
 * through cmdCls and cmdId.
 */
class InvalidRespTimeAddressError(val cmdCls: Int, val cmdId: Int) : RespTimeError()
