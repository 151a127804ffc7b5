/*
 * Serializable result pairing input and output token counts with a list of AnalyzedReviewResponse
 * entries.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzedSentimentResponse(
    val tokensIn: Int,
    val tokensOut: Int,
    val data: List<AnalyzedReviewResponse>
)
