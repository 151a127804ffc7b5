package com.lantenix.openai.client

/**
 * Result object for the HTTP request
 */
data class OpenAiHttpResult<T>(
    val value: T,
    val requestId: String?
)
