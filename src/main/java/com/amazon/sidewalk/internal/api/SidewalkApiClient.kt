/*
 * Builds the Retrofit client for the registration endpoints and turns their HTTP responses into
 * either a header/body pair or a thrown failure. createService sets up an OkHttp stack limited to
 * modern TLS, with two interceptors and a lenient Gson converter, and buildAuthHeaders produces
 * the header map each call takes. handleResponse first runs processResponse for status-level
 * errors. It then checks the decoded body's own error field and hands any halo commands to the
 * caller's callback before throwing.
 */
package com.amazon.sidewalk.internal.api

import android.content.Context
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import app.error.EmptyResponseError
import app.error.InvalidServerResponseError
import app.error.HttpStatusException
import app.error.InvalidAuthTokenError
import app.error.ServerErrorWrapper
import app.error.ServerResponseError
import java.net.HttpURLConnection
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.util.getAppName
import app.util.getAppVersion

internal object SidewalkApiClient : AuthContextMapper {
    /**
     * Lenient parsing is shared by the converter and by error-body decoding, so slightly malformed
     * JSON is accepted in both paths.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Supplies the fallback error given to InvalidServerResponseError when a 2xx response arrives
     * without a body.
     */
    private fun defaultProvider(): ServerResponseError {
        return EmptyResponseError.INSTANCE
    }

    /**
     * Each call builds a fresh OkHttp client. Interceptors run in the order added, so the
     * user-agent header is already set when ApiVersionInterceptor sees the request.
     */
    fun createService(context: Context, version: String): RegistrationService {
        val client = OkHttpClient.Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .addInterceptor(UserAgentInterceptor(appName = context.getAppName(), appVersion = context.getAppVersion()))
            .addInterceptor(ApiVersionInterceptor(version))
            .build()
        // The base URL ends in a slash, as Retrofit requires. Service paths with a leading slash
        // resolve from the host root and the others resolve from this URL, and the two agree only
        // while it has no path segment.
        val retrofit = Retrofit.Builder()
            .baseUrl(RequestUtils.baseUrl("https://registration.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit.create(RegistrationService::class.java)
    }

    /**
     * A null session id adds no extra header, because the optional map passed on is null rather
     * than empty.
     */
    fun buildAuthHeaders(
        token: AuthToken,
        context: Context,
        provisioningSessionId: String? = null
    ): Map<String, String> = buildHeaders(
        token,
        context,
        provisioningSessionId?.let { mapOf("x-amz-halo-provisioning-session-id" to it) },
    )

    private suspend fun processResponse(
        response: Response<*>,
        onHaloCommands: HaloCommandExecutor
    ): Pair<Headers, Any> {
        val code = response.code()
        val errorBody = response.errorBody()
        // A 2xx whose body decoded to null still fails, raised as InvalidServerResponseError.
        if (response.isSuccessful) {
            return Pair(
                response.headers(),
                response.body() ?: throw InvalidServerResponseError(::defaultProvider),
            )
        } else {
            // A 401 is reported as an invalid token without reading the body, so any halo commands
            // it carries are never delivered.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw InvalidAuthTokenError.INSTANCE
            } else if (errorBody != null) {
                // The error body can only be read once
                val errorBodyString = errorBody.string()
                // A parse failure wraps the status code with the message and body text. A null
                // parse result, or one whose error is null, skips the let block and reaches the
                // generic wrapper below.
                try {
                    gson.fromJson(errorBodyString, ErrorResponse::class.java)
                } catch (ex: JsonParseException) {
                    throw ServerErrorWrapper(
                        HttpStatusException(
                            code,
                            "${response.message()} $errorBodyString".trim(),
                        ),
                    )
                }
                    ?.takeIf { it.error != null }
                    ?.let { errorResponse ->
                        errorResponse.haloCommands?.let { commands ->
                            onHaloCommands(commands)
                        }
                        // Commands go to the callback before the throw, so a caller still receives
                        // them on a failed call.
                        val errorCode = errorResponse.error!!
                        throw RequestUtils.toFailure(errorCode)
                    }
                throw ServerErrorWrapper(
                    HttpStatusException(code, "${response.message()} $errorBodyString".trim()),
                )
            }
            // Reached only for a non-401 failure with no error body. For example, a 503 with an
            // empty message becomes HttpStatusException(503, "").
            throw ServerErrorWrapper(HttpStatusException(code, response.message()))
        }
    }

    suspend fun <T : ErrorResponse> handleResponse(
        response: Response<T>,
        onHaloCommands: HaloCommandExecutor = {}
    ): Pair<Headers, T> {
        // Status errors throw inside processResponse, and a successful body is treated as
        // ErrorResponse here. A 2xx whose error field is set therefore still ends in a thrown
        // failure, after its commands reach onHaloCommands.
        val (headers, value) = processResponse(response, onHaloCommands)
        @Suppress("UNCHECKED_CAST")
        val content = value as T
        if (content.error == null) {
            return headers to content
        }

        content.haloCommands?.let { commands ->
            onHaloCommands(commands)
        }
        val errorCode = content.error!!
        throw RequestUtils.toFailure(errorCode)
    }
}
