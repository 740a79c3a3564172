/*
 * A RequestingError with code 407 whose cause always returns the wrapped HttpStatusException.
 */
package app.error

class ServerErrorWrapper(val serverError: HttpStatusException) : RequestingError(407, serverError) {

  override val cause: Throwable
    get() = serverError
}
