/*
 * Creates the Retrofit service for the datapublish endpoints and interprets its responses. A
 * success yields headers plus a non-null body. A failure becomes a specific thrown error, after
 * any commands in the error body are handed to the caller's executor. One lenient Gson serves both
 * the converter and error-body parsing, and header building is delegated to RequestUtils.
 */
package com.amazon.sidewalk.internal.api

import android.content.Context
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import app.error.EmptyResponseError
import app.error.InvalidServerResponseError
import app.error.HttpStatusException
import app.error.InvalidAuthTokenError
import app.error.ServerErrorWrapper
import app.error.ServerResponseError
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.util.getAppName
import app.util.getAppVersion

internal object HaloApiClient : AuthContextMapper {

    val gson: Gson = GsonBuilder().setLenient().create()

    fun emptyResult(): ServerResponseError {
        return EmptyResponseError.INSTANCE
    }

    fun createApi(context: Context): HaloDatapublishApi {
        val datapublishEndpoint = RequestUtils.baseUrl("https://service-gateway.example")

        val okHttpClientBuilder = OkHttpClient.Builder()
        // Allowing only MODERN_TLS means cleartext HTTP and older TLS setups are refused by this
        // client.
        okHttpClientBuilder.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
        okHttpClientBuilder.addInterceptor(
            UserAgentInterceptor(
                appName = context.getAppName(),
                appVersion = context.getAppVersion()
            )
        )

        val okHttpClient = okHttpClientBuilder.build()

        val retrofit =
            Retrofit
                .Builder()
                .baseUrl(datapublishEndpoint)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        return retrofit.create(HaloDatapublishApi::class.java)
    }

    /**
     * Errors are checked first, so body() is only read on success; a success with a null body,
     * such as a 204, throws InvalidServerResponseError carrying emptyResult.
     */
    suspend fun <T : Any> Response<T>.extractBody(
        executeHaloCommands: HaloCommandExecutor
    ): Pair<Headers, T> {
        val headers = handleErrorResponse(executeHaloCommands = executeHaloCommands)
        val body = body()
        if (body != null) return headers to body
        throw InvalidServerResponseError(::emptyResult)
    }

    suspend fun Response<*>.handleErrorResponse(
        executeHaloCommands: HaloCommandExecutor
    ): Headers {
        val responseCode = code()
        // Error body can only be read once
        val errorBodyString = errorBody()?.string()

        // Failure order: 401 throws InvalidAuthTokenError; no error body gives status plus
        // message; unparseable JSON, a JSON null, or a missing error field gives status with the
        // message and raw body joined, e.g. "Bad Gateway" and "oops" become "Bad Gateway oops".
        return if (isSuccessful) headers() else {
            if (responseCode == 401) throw InvalidAuthTokenError.INSTANCE
            if (errorBodyString == null) throw ServerErrorWrapper(
                HttpStatusException(responseCode, message())
            )
            val errorBody =
                try {
                    gson.fromJson(errorBodyString, ErrorResponse::class.java)
                } catch (e: JsonParseException) {
                    throw ServerErrorWrapper(
                        HttpStatusException(responseCode, "${message()} $errorBodyString".trim())
                    )
                } ?: throw ServerErrorWrapper(
                    HttpStatusException(responseCode, "${message()} $errorBodyString".trim())
                )

            errorBody.error ?: throw ServerErrorWrapper(
                HttpStatusException(responseCode, "${message()} $errorBodyString".trim())
            )
            // Commands run before the error is thrown, so the executor acts on them even though
            // the caller only receives the failure.
            errorBody.haloCommands?.let { executeHaloCommands(it) }

            throw RequestUtils.toFailure(errorBody.error)
        }
    }

    override fun buildHeaders(
        token: AuthToken,
        context: Context?,
        extra: Map<String, String>?
    ): Map<String, String> {
        return RequestUtils.buildHeaders(token, context, extra)
    }
}
