/*
 * Stamps every outgoing request with a custom user-agent header built from the app name and
 * version, the platform's http.agent property when set, and the SDK name and version.
 */
package com.amazon.sidewalk.internal.api

import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(
    private val appName: String,
    private val appVersion: String,
) : Interceptor {
    /**
     * Built on the first intercept and reused for every later request through this instance.
     */
    private val userAgent: Lazy<String> = lazy { buildUserAgent() }

    private fun buildUserAgent(): String {
        val httpAgentSystemProp = System.getProperty("http.agent")
        // For example, app Foo 2.1 with http.agent "Dalvik/2.1.0" gives "Foo/2.1 Dalvik/2.1.0
        // SidewalkMobileSDK/1.3.0". A missing or empty property drops the middle part.
        return if (httpAgentSystemProp.isNullOrEmpty()) {
            "$appName/$appVersion$DELIMITER$MOBILE_SDK_NAME/$MOBILE_SDK_VERSION"
        } else {
            "$appName/$appVersion$DELIMITER$httpAgentSystemProp" +
                "$DELIMITER$MOBILE_SDK_NAME/$MOBILE_SDK_VERSION"
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value already set under this name instead of adding a second one.
        val request =
            chain.request().newBuilder()
                .header(HEADER_USER_AGENT, userAgent.value)
                .build()
        return chain.proceed(request)
    }

    private companion object {
        const val HEADER_USER_AGENT = "x-amz-user-agent"
        const val DELIMITER = " "
        const val MOBILE_SDK_NAME = "SidewalkMobileSDK"
        const val MOBILE_SDK_VERSION = "1.3.0"
    }
}
