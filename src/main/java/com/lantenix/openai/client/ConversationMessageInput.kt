package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * A message written into a conversation, or mirrored into a thread, as plain text with its role.
 */
@Serializable
data class ConversationMessageInput(
    val content: String,
    val role: String,
)
