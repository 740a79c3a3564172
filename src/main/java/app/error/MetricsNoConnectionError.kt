/*
 * Singleton metrics error whose message reports that no connection is available for the device
 * metrics upload.
 */
package app.error

object MetricsNoConnectionError : MetricsError()
