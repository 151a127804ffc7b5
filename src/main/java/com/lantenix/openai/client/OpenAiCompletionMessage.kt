package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Message object for the OpenAI Completion request
 */
@Serializable
data class OpenAiCompletionMessage(
    val role: String,
    val content: List<OpenAiCompletionContent>
)
