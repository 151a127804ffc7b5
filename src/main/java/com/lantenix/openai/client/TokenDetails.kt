/*
 * Serializable token breakdown whose two counts map from snake_case JSON keys and stay null when
 * absent.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class TokenDetails(
    @SerialName("cached_tokens") val cachedTokens: Int? = null,
    @SerialName("reasoning_tokens") val reasoningTokens: Int? = null
)
