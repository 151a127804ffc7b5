/*
 * Describes a named JSON schema that is used as the text output format.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Type and strict have defaults, so callers need to supply only name and schema.
 */
@Serializable
data class ResponseTextFormat(
    val type: String = "json_schema",
    val name: String,
    val schema: JsonObject,
    val strict: Boolean = true
)
