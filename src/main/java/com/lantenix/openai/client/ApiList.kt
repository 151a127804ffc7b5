package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of a listing; the next page starts after [lastId] while [hasMore] is true.
 */
@Serializable
data class ApiList<T>(
    val data: List<T>,
    @SerialName("last_id")
    val lastId: String? = null,
    @SerialName("has_more")
    val hasMore: Boolean = false,
)
