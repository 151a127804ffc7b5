package com.lantenix.openai.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

/**
 * Assistant configuration exported for use in Responses mode.
 */
data class ReviewAiExportedConfiguration(
    val sourceAssistantId: String,
    val assistantName: String?,
    val assistantDescription: String?,
    val model: String,
    val instructions: String,

    /** Responses tools as a JSON array string. */
    val responsesToolsJson: String?,

    val temperature: Double?,
    val topP: Double?,

    /** Raw Assistant tools. */
    val sourceToolsJson: String,

    /** Raw Assistant tool_resources. */
    val sourceToolResourcesJson: String?,

    val sourceResponseFormatJson: String?,
    val configurationDigest: String
) {
    /**
     * Parsed again on every read, not cached. A null string gives null, and a string that is not a
     * JSON array throws instead of returning null, so responsesToolsJson must hold an array.
     */
    val tools: JsonArray?
        get() = responsesToolsJson?.let { Json.parseToJsonElement(it).jsonArray }
}
