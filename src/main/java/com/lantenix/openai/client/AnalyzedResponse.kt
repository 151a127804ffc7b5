/*
 * Serializable result pairing input and output token counts with AnalyzedReviewResponse entries.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzedResponse(val tokensIn: Int, val tokensOut: Int, val data: List<AnalyzedReviewResponse>)
