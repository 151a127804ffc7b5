/*
 * Serializable request body holding message items and string metadata, both defaulting to empty
 * when omitted.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateConversationRequest(
    val items: List<ConversationMessageInput> = emptyList(),
    val metadata: Map<String, String> = emptyMap(),
)
