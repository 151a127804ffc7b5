package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * A chat completion; only the message content of each choice is read.
 */
@Serializable
data class ChatCompletion(val choices: List<Choice>) {

    @Serializable
    data class Choice(val message: Message)

    /**
     * content has no default, so a message without text fails decoding.
     */
    @Serializable
    data class Message(val content: String)
}
