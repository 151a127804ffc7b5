/*
 * Holds four string lists that kotlinx.serialization can encode and decode.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Empty defaults let decoding accept input that omits any list.
 */
@Serializable
data class SummaryCommentsReviews(
    val highlights: List<String> = emptyList(),
    val criticisms: List<String> = emptyList(),
    val expressions: List<String> = emptyList(),
    val emotions: List<String> = emptyList()
)
