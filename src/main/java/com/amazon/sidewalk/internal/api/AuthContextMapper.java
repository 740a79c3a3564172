/*
 * Contract for producing a map from an AuthToken, an Android Context and an input map.
 */
package com.amazon.sidewalk.internal.api;

import android.content.Context;

import com.amazon.sidewalk.internal.api.token.AuthToken;

import java.util.Map;

public interface AuthContextMapper {
    Map map(AuthToken authToken, Context context, Map map);
}
