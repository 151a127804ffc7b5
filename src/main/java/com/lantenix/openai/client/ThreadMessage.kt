package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * A thread message as the API returns it; content parts without text still decode.
 */
@Serializable
data class ThreadMessage(
    val id: String,
    val role: String,
    val content: List<ThreadMessageContent> = emptyList(),
)
