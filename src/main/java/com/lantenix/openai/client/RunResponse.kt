package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A run of an assistant on a thread; lastError is set when the run failed.
 */
@Serializable
data class RunResponse(
    val id: String,
    val status: RunStatus,
    @SerialName("last_error")
    val lastError: RunError? = null,
)
