package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OpenAI Completion request object
 */
@Serializable
data class OpenAiCompletionRequest(
    val user: String? = null,
    val model: String,
    val messages: List<OpenAiCompletionMessage>,
    @SerialName("response_format")
    val responseFormat: Map<String, String>? = null
)
