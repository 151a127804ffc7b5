/*
 * Serializable record pairing a review identifier with its response text.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class TrainingResponseReviewAi(
    val reviewId: String,
    val response: String
)
