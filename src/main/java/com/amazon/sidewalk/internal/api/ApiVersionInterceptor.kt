/*
 * Tells the registration service which API version a client speaks (createService's version, e.g.
 * "V1" or "V2"): it appends the version to the user-agent header that UserAgentInterceptor set
 * before it, so the V1 and V2 clients differ only there.
 */
package com.amazon.sidewalk.internal.api

import okhttp3.Interceptor
import okhttp3.Response

internal class ApiVersionInterceptor(private val version: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val userAgent = listOfNotNull(request.header("x-amz-user-agent"), version).joinToString(" ")
        return chain.proceed(request.newBuilder().header("x-amz-user-agent", userAgent).build())
    }
}
