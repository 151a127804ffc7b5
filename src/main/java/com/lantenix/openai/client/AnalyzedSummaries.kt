/*
 * Serializable holder of three required strings, one each for negative, neutral and positive.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzedSummaries(
    val negative: String,
    val neutral: String,
    val positive: String
)
