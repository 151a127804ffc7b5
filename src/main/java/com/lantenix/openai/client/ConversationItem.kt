/*
 * Serializable record of one conversation item; role and content default to null and empty when
 * missing.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ConversationItem(
    val id: String,
    val type: String,
    val role: String? = null,
    val content: List<ConversationItemContent> = emptyList()
)
