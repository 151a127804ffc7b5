package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * A review sent to training; responseDraft holds the owner's reply, when there is one.
 */
@Serializable
data class ReviewAi(
    val reviewId: String?,
    val reviewerName: String,
    val review: String,
    val rating: Int,
    val responseDraft: String? = null,
)
