package app.stream

/**
 * A singleton data type whose code, as returned by getCode, is 1.
 */
object DataTypeOne : DataType(1)
