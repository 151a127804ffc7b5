/*
 * Holds one assistant configuration for an export target, with its tools as parsed JSON and as
 * text, the source JSON strings, and a digest string.
 */
package com.lantenix.openai.client

import kotlinx.serialization.json.JsonArray

data class ReviewAssistantSnapshot(
    val target: ReviewAssistantExportTarget,
    val assistant: AssistantConfigurationResponse,
    val responsesTools: JsonArray?,
    val responsesToolsJson: String?,
    val sourceToolsJson: String,
    val sourceToolResourcesJson: String?,
    val sourceResponseFormatJson: String?,
    val configurationDigest: String
)
