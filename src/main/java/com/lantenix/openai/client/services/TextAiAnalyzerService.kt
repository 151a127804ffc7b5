/*
 * Sends text-review requests through OpenAiService using a fixed assistant id, API mode and
 * profile, and creates the contexts those requests run in. A context from generateContext or
 * ensureContext is passed to analyzeTexts. analyzeTexts builds one network call and retries it
 * only in Assistants mode. Context calls run on Dispatchers.IO.
 */
package com.lantenix.openai.client.services

import com.lantenix.openai.client.AnalyzeTextOpenAiRequest
import com.lantenix.openai.client.AnalyzedAiResponse
import com.lantenix.openai.client.AnalyzedResponse
import com.lantenix.openai.client.OpenAiService
import com.lantenix.openai.client.ReviewAiApiMode
import com.lantenix.openai.client.ReviewAiContext
import com.lantenix.openai.client.ReviewAiProfile
import com.lantenix.openai.client.ReviewAiProfiles
import com.joinadcentral.retry.Retry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class TextAiAnalyzerService(
    private val assistantId: String,
    private val openAiService: OpenAiService,
    private val apiMode: ReviewAiApiMode = ReviewAiApiMode.ASSISTANTS,
    private val profile: ReviewAiProfile = ReviewAiProfiles.reviewAnalyzer,
) {
    /** Runs the review operation; in Assistants mode it is retried on exceptions. */
    suspend fun analyzeTexts(context: ReviewAiContext, request: AnalyzeTextOpenAiRequest): AnalyzedResponse = coroutineScope {
        // The call is wrapped in a lambda so both branches below send the same request, and the
        // retry can run the whole call again.
        val executeNetwork: suspend () -> AnalyzedAiResponse = {
            openAiService.executeReviewOperation<AnalyzeTextOpenAiRequest, AnalyzedAiResponse>(
                mode = apiMode,
                context = context,
                assistantId = assistantId,
                profile = profile,
                request = request,
                requestClass = AnalyzeTextOpenAiRequest::class,
                responseClass = AnalyzedAiResponse::class,
            )
        }

        val aiResult = if (apiMode == ReviewAiApiMode.ASSISTANTS) {
            // The same request is run again on exceptions, with 2 passed to Retry as its limit.
            Retry.retryOnException(2) { executeNetwork() }
        } else {
            // Other modes make a single attempt, so any exception reaches the caller.
            executeNetwork()
        }

        // executeReviewOperation returns no token usage, so both counts are 0; only the reviews from
        // the AI result are carried over.
        AnalyzedResponse(
            tokensIn = 0,
            tokensOut = 0,
            aiResult.reviews
        )
    }

    /** Compatibility helper for legacy Assistants-only callers. Prefer `generateContext`. */
    suspend fun generateThreadId() : String = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO, like the other context helpers, and returns whatever thread id
        // the service creates.
        openAiService.createThread()
    }

    /**
     * Creates a review context for the configured API mode.
     */
    suspend fun generateContext(metadata: Map<String, String> = emptyMap()): ReviewAiContext = withContext(Dispatchers.IO) {
        openAiService.createReviewContext(apiMode, metadata)
    }

    suspend fun ensureContext(
        context: ReviewAiContext,
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = withContext(Dispatchers.IO) {
        // The configured apiMode goes along with the caller's context, so the result depends on
        // this service's mode.
        openAiService.ensureReviewContext(apiMode, context, metadata)
    }

    /** Compatibility helper that cannot provide an Agents conversation. */
    @Deprecated(
        message = "Pass both Thread and Conversation IDs with ReviewAiContext",
    )
    /**
     * Only threadId is set on the new context. The overload above still applies the
     * Assistants-mode retry.
     */
    suspend fun analyzeTexts(
        threadId: String,
        request: AnalyzeTextOpenAiRequest,
    ): AnalyzedResponse = analyzeTexts(ReviewAiContext(threadId = threadId), request)
}
