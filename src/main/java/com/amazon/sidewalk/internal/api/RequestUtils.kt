/*
 * Builds request header maps from an auth token, an optional app context and extra entries. It
 * also turns a server error report into a throwable whose error value is built lazily through
 * ServerErrorMapper.
 */
package com.amazon.sidewalk.internal.api

import android.content.Context
import com.amazon.sidewalk.internal.api.token.AuthToken
import app.error.ServerReportedRequestError
import app.error.ServerErrorMapper
import app.error.ServerReportedError

internal object RequestUtils {

    /**
     * The base URL a client is built on: the system property sidewalk.baseUrl when it is set (a
     * host-only URL, since paths with a leading slash resolve against the host), else [default].
     */
    fun baseUrl(default: String): String = System.getProperty("sidewalk.baseUrl") ?: default

    fun buildHeaders(
        token: AuthToken,
        context: Context?,
        extra: Map<String, String>?,
    ): Map<String, String> {
        // buildMap keeps insertion order, and later puts overwrite earlier keys, so extra entries
        // can replace the content-type or token header; a null context simply omits the app id.
        return buildMap {
            put("content-type", "application/json")
            put(token.headerKey, token.headerValue)
            context?.let { put("x-auth-appid", it.packageName) }
            if (extra != null) {
                putAll(extra)
            }
        }
    }

    fun buildDefaultHeaders(
        mapper: AuthContextMapper,
        token: AuthToken,
        context: Context?,
    ): Map<String, String> {
        return mapper.buildHeaders(token, context, null)
    }

    fun toFailure(error: ErrorReport): Throwable =
        ServerReportedRequestError { errorResult(error) }

    fun errorResult(report: ErrorReport): ServerReportedError {
        return ServerErrorMapper.fromErrorReport(report)
    }
}
