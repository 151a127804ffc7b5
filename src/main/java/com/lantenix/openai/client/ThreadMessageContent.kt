/*
 * Serializable content part of a thread message: a required type string, plus optional text that
 * is null when absent.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ThreadMessageContent(
    val text: ThreadMessageText? = null,
    val type: String,

    )
