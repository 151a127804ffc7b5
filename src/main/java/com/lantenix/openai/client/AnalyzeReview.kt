/*
 * Holds one review's id, text and rating, all as strings, for kotlinx serialization.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeReview (
    val id: String,
    val review: String,
    val rating: String
)
