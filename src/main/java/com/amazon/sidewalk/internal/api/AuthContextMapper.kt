/*
 * Contract for producing request headers from an AuthToken, an optional Android Context and an
 * optional map of extra entries. The default is RequestUtils.buildHeaders.
 */
package com.amazon.sidewalk.internal.api

import android.content.Context
import com.amazon.sidewalk.internal.api.token.AuthToken

interface AuthContextMapper {
    fun buildHeaders(token: AuthToken, context: Context?, extra: Map<String, String>?): Map<String, String> =
        RequestUtils.buildHeaders(token, context, extra)
}
