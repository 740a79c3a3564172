package app.util

import android.util.Log
import app.bridge.AndroidSidewalkLogger
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow

/**
 * Extension function to log API calls and their details in a structured format.
 *
 * This function formats the input parameters into a readable log message and logs it with
 * the specified log level. If the arguments are null, an empty string is used instead.
 * The log message includes the class name, function name, arguments, and any additional
 * details, formatted for clarity.
 *
 * @param className The name of the class containing the API being called. Cannot be null.
 * @param functionName The name of the API function being invoked. Cannot be null.
 * @param arguments A string representing the arguments passed to the API function. Defaults to an empty string if null.
 * @param detail An optional string with additional details or context about the API call. Can be null.
 * @param logLevel The logging level (e.g., INFO, DEBUG) to use for the log entry.
 */
fun SidewalkLogging.logApiCall(
    className: String,
    functionName: String,
    arguments: String?,
    detail: String?,
    logLevel: SidewalkLogLevel,
) {
    try {
        val safeArguments = arguments ?: ""
        // Example: className "Sidewalk", functionName "scan", arguments null and detail "flow
        // returned" give "[AmazonSidewalkSDK API] Sidewalk.scan() - flow returned". A null detail
        // drops both the suffix and its separator.
        val message =
            listOfNotNull("[AmazonSidewalkSDK API] $className.$functionName($safeArguments)", detail)
                .joinToString(" - ")
        log(logLevel, message)
    } catch (loggingError: Throwable) {
        // When the logger throws, the failure is reported through Android's Log instead, so the
        // caller's work is not interrupted by logging.
        logLoggingFailure(loggingError, this)
    }
}

/**
 * Extension function for `SidewalkLogging` that logs an information-level API call.
 *
 * This is a shorthand for `logApiCall` with `SidewalkLogLevel.INFO` to make logging
 * common information calls easier and clearer.
 *
 * @param className The name of the class invoking the API. Cannot be null.
 * @param functionName The name of the function being invoked. Cannot be null.
 * @param arguments Optional arguments associated with the function call. Can be null, and defaults to null if not provided.
 * @param detail Optional additional details or metadata about the API call. Can be null, and defaults to null if not provided.
 */
fun SidewalkLogging.logApiCallInfo(
    className: String,
    functionName: String,
    arguments: String? = null,
    detail: String? = null,
) = logApiCall(className, functionName, arguments, detail, SidewalkLogLevel.INFO)

/**
 * Logs metadata information about the invoked API function and returns the result.
 *
 * @param logger The logger used to log the API call details.
 * @param className The name of the class containing the invoked API function. Cannot be null.
 * @param functionName The name of the API function being invoked. Cannot be null.
 * @param detail Optional additional details about the API function invocation. Defaults to null.
 * @return The result of the API function invocation.
 */
fun <T> T.logValue(logger: AndroidSidewalkLogger, className: String, functionName: String, detail: String? = null): T {
    // Passes no arguments, so the message shows empty parentheses. The receiver value is never
    // written to the log; it is only returned.
    logger.logApiCallInfo(className, functionName, detail = detail)
    return this
}

/**
 * Logs the outcome of a `SidewalkResult` operation with additional contextual details,
 * including success or failure messages, and optionally describes the result value.
 *
 * @param logger The logger instance used to record the result logging information.
 * @param className The name of the class making the API call, used for categorizing and organizing log messages.
 * @param functionName The name of the method or function making the API call, used for pinpointing specific actions in logs.
 * @param arguments Optional string representation of arguments passed to the API call.
 *                  Default is null.
 * @param transform An optional function that describes the result value in case of a success. If not provided, only "Success" is logged.
 * @return The original `SidewalkResult` instance, unchanged.
 */
fun <T> SidewalkResult<T>.logResult(
    logger: AndroidSidewalkLogger,
    className: String,
    functionName: String,
    arguments: String? = null,
    transform: ((T) -> String?)? = null,
): SidewalkResult<T> {
    try {
        // Picks the detail prefix and the level from the result variant: Success logs at INFO and
        // Failure at ERROR.
        val (prefix, logLevel) = when (this) {
            is SidewalkResult.Success -> {
                // With no transform, or a transform that returns null, the prefix is just
                // "Success". A transform returning "id=5" gives "Success - id=5".
                val resultDescription = transform?.invoke(value)
                listOfNotNull("Success", resultDescription).joinToString(" - ") to SidewalkLogLevel.INFO
            }
            is SidewalkResult.Failure -> {
                // A Failure with a null exception or a null message logs plain "Failure".
                val errorDetail = exception?.message
                listOfNotNull("Failure", errorDetail).joinToString(" - ") to SidewalkLogLevel.ERROR
            }
        }
        // The final detail reads like "completed - Success - id=5" and follows the call signature
        // in the message built by logApiCall.
        logger.logApiCall(
            className = className,
            functionName = functionName,
            arguments = arguments,
            detail = listOfNotNull("completed", prefix).joinToString(" - "),
            logLevel = logLevel,
        )
    } catch (logError: Throwable) {
        // This also catches exceptions thrown by transform or by reading the exception message,
        // and the result is still returned.
        logLoggingFailure(logError, logger)
    }
    return this
}

/**
 * Logs the outcome of a `RegisterResult` operation, providing details about success or failure
 * scenarios along with contextual information.
 *
 * @param logger The logger instance used for recording the result logging details.
 * @param className The name of the class performing the registration operation, used for organizational clarity in logs.
 * @param arguments Optional string representation of parameters passed to the registration operation.
 * @return The original `RegisterResult` instance, unchanged.
 */
fun RegisterResult.logRegisterResult(
    logger: AndroidSidewalkLogger, className: String, arguments: String?,
): RegisterResult {
    // The function name is fixed because this helper only describes register results.
    val methodName = "register"
    try {
        // Unlike SidewalkResult.Failure, the exception here is read without a null check, so only
        // its message can be missing.
        val (description, logLevel) = when (this) {
            is RegisterResult.Success -> "Success" to SidewalkLogLevel.INFO
            is RegisterResult.Failure ->
                listOfNotNull("Failure", exception.message).joinToString(" - ") to SidewalkLogLevel.ERROR
        }
        // Example: arguments "x" and a failure message "denied" give "[AmazonSidewalkSDK API]
        // Caller.register(x) - completed - Failure - denied".
        logger.logApiCall(
            className = className,
            functionName = methodName,
            arguments = arguments,
            detail = listOfNotNull("completed", description).joinToString(" - "),
            logLevel = logLevel,
        )
    } catch (logError: Throwable) {
        logLoggingFailure(logError, logger)
    }
    return this
}

/**
 * Logs the outcome of an `AuthenticateRemoteDeviceResult` through logResult: Success
 * at INFO, Failure with its exception's message at ERROR.
 *
 * @param logger The logger instance used for recording the result logging details.
 * @param className The name of the class performing the authentication.
 * @param functionName The name of the function performing the authentication.
 * @return The original `AuthenticateRemoteDeviceResult` instance, unchanged.
 */
fun AuthenticateRemoteDeviceResult.logAuthenticateResult(
    logger: AndroidSidewalkLogger, className: String, functionName: String,
): AuthenticateRemoteDeviceResult {
    when (this) {
        is AuthenticateRemoteDeviceResult.Success -> SidewalkResult.Success(this)
        is AuthenticateRemoteDeviceResult.Failure -> SidewalkResult.Failure(exception)
    }.logResult(logger, className, functionName)
    return this
}

/**
 * Logs information about a Flow, including a details about returned value.
 *
 * @param logger The logger used to log the flow details.
 * @param className The name of the class containing the function whose flow is being tracked.
 * @param functionName The name of the function generating or consuming the flow.
 * @param arguments Optional arguments relevant to the flow, for additional context.
 * @param returned Optional details about the returned flow, appended after "flow returned".
 * @return The original flow object, allowing seamless chaining in further operations.
 */
fun <T> Flow<T>.logFlow(
    logger: AndroidSidewalkLogger,
    className: String,
    functionName: String,
    arguments: String?,
    returned: String?,
): Flow<T> {
    try {
        // The flow is not collected here, so the log records only that it was returned. The detail
        // is "flow returned", or "flow returned - text" when returned is "text".
        logger.logApiCallInfo(className, functionName, arguments, listOfNotNull("flow returned", returned).joinToString(" - "))
    } catch (logError: Throwable) {
        logLoggingFailure(logError, logger)
    }
    // The same flow is returned, so collecting it and any errors it raises stay with the caller.
    return this
}

/**
 * Logs metadata and details about a Flow operation including the class name, function name, and return type.
 *
 * @param logger The logger instance used to log the method call details.
 * @param className The name of the class containing the function from which this flow is being collected.
 * @param functionName The name of the function being invoked.
 * @param arguments Optional string representation of arguments passed to the flow function.
 * @return The original `Flow` instance, unchanged.
 */
fun <T> Flow<T>.logFlowWithDefaults(
    logger: AndroidSidewalkLogger,
    className: String,
    functionName: String,
    arguments: String? = null,
): Flow<T> = this.logFlow(logger, className, functionName, arguments, null)

/**
 * Logs this throwable at ERROR against the API call it ended, then returns it unchanged.
 *
 * @param logger The logger used to log the failure.
 * @param className The name of the class containing the API function that failed.
 * @param functionName The name of the API function that failed.
 * @return The original throwable instance, allowing for chaining or further handling.
 */
fun Throwable.logException(
    logger: AndroidSidewalkLogger,
    className: String,
    functionName: String,
): Throwable {
    try {
        // Example: a failure with message "timeout" gives "[AmazonSidewalkSDK API]
        // Caller.write() - Exception - timeout".
        logger.logApiCall(
            className = className,
            functionName = functionName,
            arguments = null,
            detail = listOfNotNull("Exception", message).joinToString(" - "),
            logLevel = SidewalkLogLevel.ERROR,
        )
    } catch (logError: Throwable) {
        logLoggingFailure(logError, logger)
    }
    return this
}

/**
 * Last-resort reporter for failures inside the logging helpers. It writes through Android's Log
 * directly rather than through the SidewalkLogging that failed.
 */
fun logLoggingFailure(loggingError: Throwable, logging: SidewalkLogging) {
    // Uses the AndroidSidewalkLogger's tag when the logger is one, and a fixed default tag
    // otherwise. Messages are written at debug level.
    Log.d((logging as? AndroidSidewalkLogger)?.tag ?: "SidewalkSDKAndroid", "SDK logging error. ${loggingError.message}")
}
