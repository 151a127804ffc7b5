/*
 * Parses a mode string into one of two API modes, ignoring case and surrounding whitespace, and
 * rejects any other value.
 */
package com.lantenix.openai.client

enum class ReviewAiApiMode {
    ASSISTANTS,
    RESPONSES,
    ;

    companion object {
        fun fromEnvironment(value: String?): ReviewAiApiMode {
            return when (value?.trim()?.lowercase()) {
                // Null or blank input defaults to ASSISTANTS, and " Responses " maps to RESPONSES.
                null, "", "assistants" -> ASSISTANTS
                "responses" -> RESPONSES
                else -> throw IllegalArgumentException(
                    "Unsupported OPEN_AI_REVIEW_API_MODE '$value'. Expected assistants or responses."
                )
            }
        }
    }
}
