/*
 * One serializable content part; text and refusal default to null when missing.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ConversationItemContent(
    val type: String,
    val text: String? = null,
    val refusal: String? = null
)
