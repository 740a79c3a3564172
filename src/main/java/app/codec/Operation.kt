/*
 * Base for operation singletons, each fixing one integer code when it is built.
 */
package app.codec

sealed class Operation(val code: Int)
