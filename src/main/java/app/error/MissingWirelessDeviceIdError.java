/*
 * A singleton server response error with code 205, whose message reports that the response lacks a
 * wireless device id.
 */
package app.error;

public final class MissingWirelessDeviceIdError extends ServerResponseError {
    public static final MissingWirelessDeviceIdError INSTANCE = new MissingWirelessDeviceIdError();

    public MissingWirelessDeviceIdError() {
        super(205);
    }
}
