/*
 * Describes a run request for kotlinx.serialization; only assistantId must be given, and every
 * other field defaults to null, except stream, which defaults to false.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives the three multi-word properties snake_case JSON keys, while the rest keep their
 * Kotlin names.
 */
@Serializable
data class RunRequest(
    @SerialName("assistant_id")
    val assistantId: String,
    val model: String? = null,
    val instructions: String? = null,
    @SerialName("additional_instructions")
    val additionalInstructions: String? = null,
    @SerialName("additional_messages")
    val additionalMessages: List<CreateThreadMessage>? = null,
    val tools: List<AssistantTool>? = null,
    val metadata: Map<String, String>? = null,
    val temperature: Float? = null,
    val stream: Boolean = false
)
