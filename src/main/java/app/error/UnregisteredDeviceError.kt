/*
 * Singleton metrics error whose message reports that an unregistered device cannot upload metrics.
 */
package app.error

object UnregisteredDeviceError : MetricsError()
