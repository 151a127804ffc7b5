/*
 * Groups a sentiment summary into three required SummaryCommentsReviews values, one each for
 * negative, neutral and positive.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeSentimentSummaryContent (
    val negative: SummaryCommentsReviews,
    val neutral: SummaryCommentsReviews,
    val positive: SummaryCommentsReviews
)
