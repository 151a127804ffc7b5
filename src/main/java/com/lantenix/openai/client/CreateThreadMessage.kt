package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * A message posted to a thread, or passed as an additional message of a run.
 */
@Serializable
data class CreateThreadMessage(
    val content: String,
    val role: String,
)
