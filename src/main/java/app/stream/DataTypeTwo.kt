package app.stream

/**
 * A singleton data type whose code, as returned by getCode, is 2.
 */
object DataTypeTwo : DataType(2)
