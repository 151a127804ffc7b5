/*
 * Builds the Ktor client for the OpenAI API. Every request gets the base URL and a Bearer
 * authorization header by default, and JSON is read leniently. Traffic is logged at header level.
 * createHttpClient only applies configureOpenAiHttpClient, which can also be used on another
 * client config. Failed responses and I/O errors are rethrown as ServiceException, and
 * needsSanitization decides which headers are masked in both the logs and the error summary.
 */
package com.lantenix.openai.client

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json

internal fun createHttpClient(apiUrl: String, apiKey: String): HttpClient = HttpClient {
    configureOpenAiHttpClient(apiUrl, apiKey)
}

internal fun HttpClientConfig<*>.configureOpenAiHttpClient(apiUrl: String, apiKey: String) {
    // Without this, non-2xx responses would be returned normally and the ResponseException branch
    // below would never run.
    expectSuccess = true
    defaultRequest {
        url(apiUrl)
        header(HttpHeaders.Authorization, "Bearer $apiKey")
    }
    install(Logging) {
        logger = object : Logger {
            private val logger = com.devit.logger.Logger("HTTP")
            override fun log(message: String) = logger.d(message)
        }
        level = LogLevel.HEADERS
        // Uses the same predicate as the error summary, so the logs and the exceptions mask the
        // same headers.
        sanitizeHeader(predicate = String::needsSanitization)
    }
    install(ContentNegotiation) {
        // Unknown response fields are ignored, and nulls or unknown enum values fall back to
        // property defaults. Defaults are always sent, while null properties are left out.
        json(json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            encodeDefaults = true
            explicitNulls = false
        })
    }
    install(HttpTimeout) {
        connectTimeoutMillis = 30.seconds.inWholeMilliseconds
        requestTimeoutMillis = 1.minutes.inWholeMilliseconds
        socketTimeoutMillis = 1.minutes.inWholeMilliseconds
    }
    // Maps failed responses and I/O errors to ServiceException, masking sensitive request headers
    HttpResponseValidator {
        handleResponseExceptionWithRequest { cause, _ ->
            when (cause) {
                is ResponseException -> {
                    val response = cause.response
                    // Reads the whole body as text so it can be attached to the exception.
                    val responseBody = response.body<String?>()
                    val responseStatusCode = response.status.value
                    val httpRequest = response.request
                    val requestLogs = buildString {
                        appendLine("Status: $responseStatusCode")
                        appendLine("Request: ${httpRequest.method.value} ${httpRequest.url}")
                        appendLine("Headers:")
                        httpRequest.headers.forEach { key, values ->
                            when {
                                // Each value becomes as many dots as it has characters, so a
                                // 10-character value prints as 10 dots.
                                key.needsSanitization() -> appendLine("  $key: ${values.joinToString { "●".repeat(it.length) }}")
                                else -> appendLine("  $key: ${values.joinToString()}")
                            }
                        }
                    }
                    throw ServiceException.Http(responseStatusCode, responseBody, requestLogs, cause)
                }

                is IOException -> throw ServiceException.Network(cause = cause)
                else -> throw cause
            }
        }
    }
}

/**
 * Matches case-insensitively, so "authorization" and "AUTHORIZATION" both return true; any other
 * name returns false.
 */
fun String.needsSanitization() = when {
    equals(HttpHeaders.Authorization, ignoreCase = true) -> true
    equals("OpenAI-Organization", ignoreCase = true) -> true
    equals("OpenAI-Project", ignoreCase = true) -> true
    else -> false
}
