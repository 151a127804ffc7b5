/*
 * Serializable error whose code and message both default to null when absent.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ResponseError(
    val code: String? = null,
    val message: String? = null
)
