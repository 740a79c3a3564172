/*
 * A closed set of coverage-test failures, created with no cause, where each subtype reports a
 * fixed message.
 */
package app.error

sealed class CoverageTestException : Throwable(null as Throwable?) {

    /**
     * The message is worked out on every read from the subtype. Because the class is sealed, this
     * when must cover every subtype, so a new subtype needs a branch here. For example,
     * DeviceStatusError with code 5 gives "...status code: 5 error."
     */
    override val message: String
        get() = when (this) {
            NotRegistered -> "Device not registered yet so not able to start the test."
            ReportTimeout -> "Wait for test report timeout."
            Disconnected -> "Device disconnected error."
            TestInProgress -> "A previous coverage test is still on going."
            DeviceUnsupported -> "The edge device is not supported for the operation. Possible reasons include hardware limitation or other issues."
            InputUnsupported -> "The input provided via public interface is not supported by the operation."
            is DeviceStatusError -> "The edge device return status code: ${this.code} error."
        }
}
