package app.stream

/**
 * A singleton data type whose code, as returned by getCode, is 0.
 */
object DataTypeZero : DataType(0)
