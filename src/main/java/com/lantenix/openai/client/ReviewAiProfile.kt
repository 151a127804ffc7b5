/*
 * Describes the request settings for one AI operation: the model, instructions, named response
 * schema, optional tools and sampling limits; requireExported guards its use in Responses mode.
 */
package com.lantenix.openai.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Request description for one AI operation.
 *
 * The class contains no API key.
 */
data class ReviewAiProfile(
    val operation: String,
    val sourceAssistantId: String? = null,
    val configurationDigest: String? = null,
    val model: String,
    val instructions: String,
    val responseFormatName: String,
    val responseSchema: JsonObject,
    val tools: JsonArray? = null,
    val temperature: Double? = null,
    val topP: Double? = null,
    val maxOutputTokens: Int? = null,
    val exported: Boolean = true
) {
    fun requireExported(): ReviewAiProfile {
        // check throws IllegalStateException with the message below if exported is false or if
        // model or instructions is blank, so instructions of "  " also fail.
        check(exported && model.isNotBlank() && instructions.isNotBlank()) {
            "Responses mode is not available for $operation until its Assistant model " +
                "and instructions are exported into ReviewAiProfiles."
        }
        // Returning this lets callers chain the check inside an expression.
        return this
    }
}
