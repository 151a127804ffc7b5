package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * An assistant's stored configuration, as read back from the API.
 */
@Serializable
data class AssistantConfigurationResponse(
    val id: String,
    val model: String,
)
