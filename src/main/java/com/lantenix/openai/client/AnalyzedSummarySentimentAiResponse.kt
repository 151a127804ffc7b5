/*
 * Serializable wrapper whose single field carries the analyzed summaries.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
public data class AnalyzedSummarySentimentAiResponse(
    public val summaries: AnalyzedSummaries
) {
    public companion object
}
