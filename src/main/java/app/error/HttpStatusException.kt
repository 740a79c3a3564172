/*
 * A Throwable whose message is rewritten to include the status code. For example, 503 and "x" read
 * as "Server returned HTTP status code=503, message=x".
 */
package app.error

class HttpStatusException(val statusCode: Int, message: String) :
  Throwable(message) {

  private val formattedMessage: String =
    "Server returned HTTP status code=$statusCode, message=$message"

  override val message: String
    get() = formattedMessage
}
