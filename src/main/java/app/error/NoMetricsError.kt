/*
 * Singleton metrics error whose message reports that there are no metrics to upload.
 */
package app.error

object NoMetricsError : MetricsError()
