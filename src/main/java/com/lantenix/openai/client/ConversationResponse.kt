package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * The object returned after creating or retrieving a conversation.
 *
 * @property id Unique identifier of the conversation.
 * @property metadata Arbitrary key-value pairs attached to the conversation.
 */
@Serializable
public data class ConversationResponse(
    val id: String,
    val metadata: Map<String, String> = emptyMap(),
)
