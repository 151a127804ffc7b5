/*
 * Holds the request body for creating an assistant, serialized with kotlinx.serialization.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only model is required; fileIds maps to the JSON key file_ids.
 */
@Serializable
data class CreateAssistant(
    val model: String,
    val instructions: String? = null,
    val name: String? = null,
    val tools: List<AssistantTool> = emptyList(),
    val description: String? = null,
    @SerialName("file_ids")
    val fileIds: List<String> = emptyList(),
)
