/*
 * A RequestingError with code 403, built from the supplier's throwable property when constructed.
 */
package app.error

import app.util.ThrowableSupplier

class AuthTokenRetrievalError(supplier : ThrowableSupplier) : RequestingError(403, supplier.throwable)
