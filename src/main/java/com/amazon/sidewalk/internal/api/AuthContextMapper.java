/*
 * Contract for producing request headers from an AuthToken, an optional Android Context and an
 * optional map of extra entries. The default is RequestUtils.buildHeaders.
 */
package com.amazon.sidewalk.internal.api;

import android.content.Context;

import com.amazon.sidewalk.internal.api.token.AuthToken;

import java.util.Map;

public interface AuthContextMapper {
    default Map<String, String> buildHeaders(AuthToken authToken, Context context, Map<String, String> map) {
        return RequestUtils.INSTANCE.buildHeaders(authToken, context, map);
    }
}
