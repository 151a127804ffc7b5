/*
 * Collects setup for an assistant run. assistant() stores one model definition, and the add
 * methods queue role-tagged thread messages in call order. The IDs stay null until a caller
 * assigns them.
 */
package com.lantenix.openai.client

class OpenAiRunner {

    var assistantId: String? = null

    var threadId: String? = null

    private var createAssistant: CreateAssistant? = null

    private val newMessages: MutableList<CreateThreadMessage> = mutableListOf()

    /**
     * Each call replaces the earlier definition instead of merging with it.
     */
    fun assistant(model: String, instructions: String? = null, name: String? = null) {
        this.createAssistant = CreateAssistant(
            model = model,
            instructions = instructions,
            name = name,
        )
    }

    fun addSystemMessage(content: String) {
        newMessages += CreateThreadMessage(role = "system", content = content)
    }

    fun addUserMessage(content: String) {
        newMessages += CreateThreadMessage(role = "user", content = content)
    }
}
