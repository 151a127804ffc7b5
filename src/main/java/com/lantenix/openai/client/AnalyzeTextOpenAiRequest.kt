/*
 * Wraps a list of reviews in a single kotlinx-serializable object under the field reviews.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeTextOpenAiRequest(val reviews: List<AnalyzeReview>)
