package app.error

/**
 * A singleton scan error with code 1101, for when Bluetooth is powered off.
 */
object BluetoothPoweredOffError : ScanError(1101)
