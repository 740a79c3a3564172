/*
 * Server-reported errors share one error domain and can be converted into the public error type of
 * the imported errors package. Each subclass fixes its own code in its constructor.
 */
package app.error;

import com.amazon.sidewalk.errors.SidewalkError;

import kotlin.NoWhenBranchMatchedException;

public abstract class ServerReportedError extends ErrorDomainException {
    public static int state;

    public ServerReportedError(int errorCode) {
        super(errorCode, "SidewalkServerReportedError", null);
    }

    // Maps this error to the public SidewalkError; a null message falls back to getMessage().
    public final SidewalkError toSidewalkError(String message) {
        if (message == null) {
            message = getMessage();
        }
        // The server-error subclasses keep the message, while the reboot, factory-reset and
        // device-support cases map to singletons that carry no message.
        if (this instanceof UndefinedServerError) {
            return new SidewalkError.ServerError(message);
        }
        if (this instanceof DeviceRebootDevice) {
            return SidewalkError.RebootDevice.INSTANCE;
        }
        if (this instanceof DeviceFactoryReset) {
            return SidewalkError.FactoryResetDevice.INSTANCE;
        }
        if (this instanceof DeviceRequestSupport) {
            return SidewalkError.RequestDeviceSupport.INSTANCE;
        }
        // Three device subclasses collapse into one device error, and two SDK subclasses into one
        // SDK error; each carries the resolved message.
        if (this instanceof DeviceUnknownError || this instanceof CloudDeviceError || this instanceof CloudDeviceFatalError) {
            return new SidewalkError.DeviceError(message);
        }
        if (this instanceof CloudClientError || this instanceof CloudClientFatalError) {
            return new SidewalkError.SdkError(message);
        }
        if (this instanceof CloudInternalServiceError || this instanceof CloudFatalServiceError) {
            return new SidewalkError.ServerError(message);
        }
        if (this instanceof CloudDeviceNotFound) {
            return SidewalkError.UnrecognizedDevice.INSTANCE;
        }
        if (this instanceof CloudInvalidUser) {
            return SidewalkError.InvalidUser.INSTANCE;
        }
        if (this instanceof CloudClientVersionUnsupported) {
            return SidewalkError.SdkVersionUnsupported.INSTANCE;
        }
        // An unlisted subclass makes the conversion throw NoWhenBranchMatchedException, so each
        // new subclass needs a branch here.
        if (!(this instanceof CloudDeviceVersionUnsupported)) {
            throw new NoWhenBranchMatchedException();
        }
        return SidewalkError.DeviceVersionUnsupported.INSTANCE;
    }
}
