/*
 * Unwraps a Retrofit response into its headers and non-null body, or throws instead. A 401 gives
 * InvalidAuthTokenError, other failures give a ServerErrorWrapper, and a success without a body
 * gives a InvalidServerResponseError.
 */
package com.amazon.sidewalk.internal.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.error.EmptyResponseError
import app.error.InvalidServerResponseError
import app.error.HttpStatusException
import app.error.InvalidAuthTokenError
import app.error.ServerErrorWrapper
import app.error.ServerResponseError
import okhttp3.Headers
import retrofit2.Response

object ResponseParser {

    val gson: Gson = GsonBuilder().setLenient().create()

    fun emptyResult(): ServerResponseError {
        return EmptyResponseError.INSTANCE
    }

    fun <T : Any> Response<T>.parseResponse(): Pair<Headers, T> {
        val responseCode = code()
        if (isSuccessful) {
            val headers = headers()
            val body = body()
            if (body != null) return headers to body
            throw InvalidServerResponseError(::emptyResult)
        } else {
            if (responseCode == 401) throw InvalidAuthTokenError.INSTANCE
            // A missing error body becomes empty, so "Not Found" with no body yields "Not Found "
            // and trim reduces it to "Not Found".
            val errorBodyString = errorBody()?.string().orEmpty()
            throw ServerErrorWrapper(
                HttpStatusException(responseCode, "${message()} $errorBodyString".trim())
            )
        }
    }
}
