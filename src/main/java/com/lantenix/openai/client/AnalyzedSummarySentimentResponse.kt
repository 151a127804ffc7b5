package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Response object that combines sentiment and summary analysis results.
 *
 * @property sentiment The analyzed sentiment
 * @property summary A concise summary text of the analysis
 */
@Serializable
public data class AnalyzedSummarySentimentResponse(
    public val sentiment: String,
    public val summary: String
) {
    /**
     * This empty companion lets other code add static-style extension functions on this type.
     */
    public companion object
}
