/*
 * Holds a list of analyzed reviews that kotlinx.serialization can encode or decode as one object.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzedAiResponse(val reviews: List<AnalyzedReviewResponse>)
