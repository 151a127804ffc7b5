package com.lantenix.openai.client

import kotlinx.coroutines.CoroutineScope

internal class OpenAiServiceRetryConversationWriteClosure3(
    private val block: suspend () -> Any?
) : suspend (CoroutineScope, Int) -> Any? {
    /**
     * Ignores the scope and attempt number, so every attempt runs the same block.
     */
    override suspend fun invoke(scope: CoroutineScope, attempt: Int): Any? = block()
}
