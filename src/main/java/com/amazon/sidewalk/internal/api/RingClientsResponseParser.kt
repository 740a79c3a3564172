/*
 * Turns a Retrofit response into a headers-and-body pair, throwing when the call failed or
 * returned no body. The error body is never parsed as JSON, only appended as raw text to the
 * status message.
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

object RingClientsResponseParser {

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
            // The error text is the status message plus the raw body, e.g. "Bad Request" and
            // {"x":1} become "Bad Request {"x":1}"; trim closes the gap when the body is empty.
            val errorBodyString = errorBody()?.string().orEmpty()
            throw ServerErrorWrapper(
                HttpStatusException(responseCode, "${message()} $errorBodyString".trim())
            )
        }
    }
}
