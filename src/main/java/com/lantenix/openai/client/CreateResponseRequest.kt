package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Request body for the Responses API; the input is added to the given conversation, and null
 * settings are left out of the body.
 */
@Serializable
internal data class CreateResponseRequest(
    val model: String,
    val instructions: String,
    val input: String,
    val conversation: String,
    val text: ResponseTextConfig,
    val metadata: Map<String, String> = emptyMap(),
    val tools: JsonArray? = null,
    val temperature: Double? = null,
    @SerialName("top_p")
    val topP: Double? = null,
    @SerialName("max_output_tokens")
    val maxOutputTokens: Int? = null,
)
