/*
 * Singleton Operation with code 3, which OperationFactory returns for that code.
 */
package app.codec

object OperationThree : Operation(3)
