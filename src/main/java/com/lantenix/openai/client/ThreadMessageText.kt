/*
 * Serializable wrapper holding a message's text as one required string value.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ThreadMessageText(
    val value: String,

    )
