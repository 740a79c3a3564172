/*
 * The error object of a server response body, {"code": ..., "message": ...}. ServerErrorMapper
 * turns its code into a ServerReportedError.
 */
package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep

/**
 * @hide
 */
@Keep
class ErrorReport(val code: String, val message: String)
