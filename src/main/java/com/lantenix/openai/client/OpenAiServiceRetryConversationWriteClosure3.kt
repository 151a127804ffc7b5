package com.lantenix.openai.client

import kotlinx.coroutines.CoroutineScope

internal class OpenAiServiceRetryConversationWriteClosure3<T>(
    private val block: suspend () -> T
) : suspend (CoroutineScope, Int) -> T {
    /**
     * Ignores the scope and attempt number, so every attempt runs the same block.
     */
    override suspend fun invoke(scope: CoroutineScope, attempt: Int): T = block()
}
