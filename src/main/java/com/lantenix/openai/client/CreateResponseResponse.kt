/*
 * Models a decoded reply with its id, status and model, plus output items, an error, incomplete
 * details and usage.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults let JSON omit output, error, incomplete_details and usage, and incomplete_details stays
 * an untyped JsonObject.
 */
@Serializable
internal data class CreateResponseResponse(
    val id: String,
    val status: String,
    val model: String,
    val output: List<ConversationItem> = emptyList(),
    val error: ResponseError? = null,
    @SerialName("incomplete_details")
    val incompleteDetails: JsonObject? = null,
    val usage: ResponseUsage? = null,
)
