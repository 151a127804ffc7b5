/*
 * Serializable body whose only field, items, carries a list of message inputs.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateConversationItemsRequest(
    val items: List<ConversationMessageInput>,
)
