/*
 * Singleton Operation with code 2, which OperationFactory returns for that code.
 */
package app.codec

object OperationTwo : Operation(2)
