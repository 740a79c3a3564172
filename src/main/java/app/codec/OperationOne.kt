/*
 * Singleton Operation with code 1, which OperationFactory returns for that code.
 */
package app.codec

object OperationOne : Operation(1)
