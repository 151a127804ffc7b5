package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Paired review text and client response for a selected training.
 */
@Serializable
data class SelectedTrainingReviewAi(
    val testingReview: String,
    val clientResponse: String,
)
