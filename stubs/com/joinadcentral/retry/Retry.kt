// Stand-in for the private com.joinadcentral.retry library, which Maven Central does not serve:
// the two retryOnException forms this library calls, retrying for real.
package com.joinadcentral.retry

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

object Retry {
    /** Runs [block] at most [times] times, until it returns without throwing; rethrows the last error. */
    suspend fun <T> retryOnException(
        times: Int,
        initialDelay: Duration = 1.seconds,
        maxDelay: Duration = 8.seconds,
        exponentialBase: Backoff = Backoff.EXPONENTIAL,
        block: suspend CoroutineScope.(attempt: Int) -> T,
    ): T = retryOnException(initialDelay, maxDelay, exponentialBase, { _, retries -> retries + 1 < times }) { scope, attempt ->
        scope.block(attempt)
    }

    /**
     * Runs [block], retrying while [predicate] holds for the error and the retries made so far;
     * rethrows the error it refuses. Attempts are numbered from 1.
     */
    suspend fun <T> retryOnException(
        initialDelay: Duration,
        maxDelay: Duration,
        exponentialBase: Backoff,
        predicate: (error: Throwable, retries: Int) -> Boolean,
        block: suspend (CoroutineScope, Int) -> T,
    ): T {
        var retries = 0
        while (true) {
            try {
                return coroutineScope { block(this, retries + 1) }
            } catch (error: Throwable) {
                if (error is CancellationException || !predicate(error, retries)) throw error
                retries++
                val wait = when (exponentialBase) {
                    Backoff.LINEAR -> initialDelay * retries
                    Backoff.EXPONENTIAL -> initialDelay * (1 shl (retries - 1).coerceAtMost(30))
                }
                delay(wait.coerceAtMost(maxDelay))
            }
        }
    }
}
