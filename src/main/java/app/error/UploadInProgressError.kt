/*
 * Singleton metrics error whose message reports that an earlier upload task is still running.
 */
package app.error

object UploadInProgressError : MetricsError()
