/*
 * A closed set of coverage-test failures, created with no cause, where each subtype reports a
 * fixed message.
 */
package app.error

sealed class CoverageTestException : Throwable(null as Throwable?) {

    /**
     * The message is worked out on every read from the subtype. Because the class is sealed, this
     * when must cover every subtype, so a new subtype needs a branch here. For example,
     * ResponseCodeValue with code 5 gives "...status code: 5 error."
     */
    override val message: String
        get() = when (this) {
            ResponseAccepted -> "Device not registered yet so not able to start the test."
            ResponseAborted -> "Wait for test report timeout."
            ResponseUnknown -> "Device disconnected error."
            ResponseTimeout -> "A previous coverage test is still on going."
            ResponseRejected -> "The edge device is not supported for the operation. Possible reasons include hardware limitation or other issues."
            ResponseBusy -> "The input provided via public interface is not supported by the operation."
            is ResponseCodeValue -> "The edge device return status code: ${this.code} error."
        }
}
