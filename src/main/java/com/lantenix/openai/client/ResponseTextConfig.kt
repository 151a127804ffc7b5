/*
 * Wraps a single text format so that serialization nests it under a format key.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ResponseTextConfig(
    val format: ResponseTextFormat
)
