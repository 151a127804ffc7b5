package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Ответ анализа конкретного отзыва
 */
@Serializable
data class AnalyzedReviewResponse(
    val id: String,
    val sentiment: String,
    val score: Double,
    val confidence: Double,
    val summary: String,
    val highlights: List<String>? = null,
    val expressions: List<String>? = null,
    val criticisms: List<String>? = null,
    val suggestions: List<String>? = null,
    val categoryBreakdown: List<String>? = null,
    val emotions: List<String>? = null
)
