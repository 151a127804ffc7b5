package com.lantenix.openai.client

import com.joinadcentral.retry.Backoff
import com.joinadcentral.retry.Retry
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class OpenAiServiceExecuteAssistantTextClosure2(
    private val run: AtomicReference<RunResponse?>,
    private val owner: OpenAiService,
    private val threadId: String
) : suspend (CoroutineScope) -> Unit {
    // Polls the run until it reaches a terminal status, refreshing it with retries.
    override suspend fun invoke(scope: CoroutineScope) {
        // Requires run to hold a non-null response before the first check; a null throws
        // NullPointerException.
        while (!run.get()!!.status.isTerminal()) {
            // Waits one second between polls, before each refresh rather than after.
            delay(1.seconds)
            // Up to three attempts with linear backoff per refresh; if all fail, the exception
            // ends polling.
            run.set(
                Retry.retryOnException(
                    3,
                    5.seconds,
                    7.seconds,
                    Backoff.LINEAR
                ) {
                    owner.openAiHttpService.getRun(threadId, run.get()!!.id)
                }
            )
        }

        // A terminal but unsuccessful status becomes an exception carrying the run id, status and
        // error code.
        if (!run.get()!!.status.isSuccess()) {
            throw OpenAiResponseException(
                "Assistant run ${run.get()!!.id} ended with ${run.get()!!.status}: ${run.get()!!.lastError?.code}"
            )
        }
    }
}
