/*
 * Bundles a language string with summary content into one value that kotlinx.serialization can
 * encode.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeSentimentSummaryOpenAiRequest(
    val language: String,
    val content: AnalyzeSentimentSummaryContent
)
