package com.lantenix.openai.client

internal class OpenAiServiceClosure : suspend (ReviewAiContext, Throwable) -> Unit {
    /**
     * Ignores both arguments and the error; returns Unit without rethrowing.
     */
    override suspend fun invoke(context: ReviewAiContext, error: Throwable) = Unit
}
