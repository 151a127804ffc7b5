package com.lantenix.openai.client

/**
 * OpenAI answered, but not with a usable result: a failed run, an incomplete or refused response,
 * or output that does not decode.
 */
class OpenAiResponseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
