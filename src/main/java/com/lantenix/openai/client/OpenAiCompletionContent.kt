/*
 * Models one content part of a completion message as a sealed serializable union, each variant
 * tagged by its SerialName.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class OpenAiCompletionContent {
    @Serializable
    @SerialName("text")
    data class TEXT(
        val text: String,
    ) : OpenAiCompletionContent()

    @Serializable
    @SerialName("image_url")
    data class IMAGE(
        @SerialName("image_url")
        val imageUrl: Map<String, String>,
        val detail: String = "auto",
    ) : OpenAiCompletionContent()
}
