/*
 * Internal request helpers: one tags a request with the assistants v2 beta header, the other
 * classifies failures as retryable.
 */
@file:JvmName("OpenAiServiceKt")

package com.lantenix.openai.client

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

internal fun HttpRequestBuilder.assistantsV2() {
    header("OpenAI-Beta", "assistants=v2")
}

/**
 * Only network errors, HTTP 429 and statuses of 500 or higher return true, so a 404 gives false.
 */
internal fun Throwable.isRetryableOpenAiFailure(): Boolean =
    when (this) {
        is ServiceException.Network -> true
        is ServiceException.Http -> statusCode == 429 || statusCode >= 500
        else -> false
    }
