/*
 * Singleton Operation with code 0, which OperationFactory returns for that code.
 */
package app.codec

object OperationZero : Operation(0)
