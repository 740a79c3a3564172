package app.error

/**
 * A RespTimeError subclass holding two integer codes, set at construction and read back unchanged
 * through cmdCls and cmdId.
 */
class InvalidNotifyProxyRespTimeAddressError(val cmdCls: Int, val cmdId: Int) : RespTimeError()
