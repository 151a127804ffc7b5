/*
 * Sends review-training requests in three phases to an OpenAI-backed service, choosing for each
 * phase an assistant ID and a profile set at construction. train routes any phase through
 * openAiService.executeReviewOperation and wraps the call in Retry only in ASSISTANTS mode.
 * trainByParts splits a Phase3 request into chunks, sends them through sendWithRetry, and checks
 * the collected answers before building the response. The context helpers create or ensure a
 * ReviewAiContext for the same apiMode, so contexts and calls share one API mode. The deprecated
 * overloads take a bare thread ID and forward to the context-based methods.
 */
package com.lantenix.openai.client.services

import com.lantenix.openai.client.OpenAiService
import com.lantenix.openai.client.ReviewAi
import com.lantenix.openai.client.ReviewAiApiMode
import com.lantenix.openai.client.ReviewAiContext
import com.lantenix.openai.client.ReviewAiProfile
import com.lantenix.openai.client.ReviewAiProfiles
import com.lantenix.openai.client.TrainingOpenAiRequest
import com.lantenix.openai.client.TrainingOpenAiResponse
import com.lantenix.openai.client.TrainingResponseReviewAi
import com.devit.logger.Logger
import com.joinadcentral.retry.Retry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Each phase keeps its own assistant ID and profile. The profiles default to the matching
 * ReviewAiProfiles entries, and apiMode defaults to ASSISTANTS.
 */
class TrainingAiService(
    internal val assistantIdPhase1: String,
    internal val assistantIdPhase2: String,
    internal val assistantIdPhase3: String,
    internal val openAiService: OpenAiService,
    internal val apiMode: ReviewAiApiMode = ReviewAiApiMode.ASSISTANTS,
    internal val profilePhase1: ReviewAiProfile = ReviewAiProfiles.trainingPhase1,
    internal val profilePhase2: ReviewAiProfile = ReviewAiProfiles.trainingPhase2,
    internal val profilePhase3: ReviewAiProfile = ReviewAiProfiles.trainingPhase3,
) {
    internal val logger = Logger(TrainingAiService::class.simpleName!!)

    suspend fun train(
        context: ReviewAiContext,
        request: TrainingOpenAiRequest,
    ): TrainingOpenAiResponse = coroutineScope {
        // The when covers all three request subtypes, so a Phase2 request, for example, always
        // uses assistantIdPhase2 with profilePhase2.
        val (assistantId, profile) = when (request) {
            is TrainingOpenAiRequest.Phase1 -> assistantIdPhase1 to profilePhase1
            is TrainingOpenAiRequest.Phase2 -> assistantIdPhase2 to profilePhase2
            is TrainingOpenAiRequest.Phase3 -> assistantIdPhase3 to profilePhase3
        }

        when (apiMode) {
            // Only ASSISTANTS mode goes through Retry.retryOnException with 2. The lambda ignores
            // its argument, so every attempt sends the same request.
            ReviewAiApiMode.ASSISTANTS -> Retry.retryOnException(2) { _ ->
                openAiService.executeReviewOperation(
                    mode = apiMode,
                    context = context,
                    assistantId = assistantId,
                    profile = profile,
                    request = request,
                    requestClass = TrainingOpenAiRequest::class,
                    responseClass = TrainingOpenAiResponse::class
                )
            }
            // RESPONSES mode makes one call with the same arguments and no retry wrapper.
            ReviewAiApiMode.RESPONSES -> openAiService.executeReviewOperation(
                mode = apiMode,
                context = context,
                assistantId = assistantId,
                profile = profile,
                request = request,
                requestClass = TrainingOpenAiRequest::class,
                responseClass = TrainingOpenAiResponse::class
            )
        }
    }

    /**
     * Wraps only the thread ID in a ReviewAiContext, so no conversation ID is passed.
     */
    @Deprecated("Pass both Thread and Conversation IDs with ReviewAiContext")
    suspend fun train(
        threadId: String,
        request: TrainingOpenAiRequest,
    ): TrainingOpenAiResponse =
        train(ReviewAiContext(threadId), request)

    suspend fun trainByParts(
        context: ReviewAiContext,
        request: TrainingOpenAiRequest.Phase3,
    ): TrainingOpenAiResponse.Phase3 = coroutineScope {
        // Sends the reviews in chunks of seven and checks that every review got exactly one
        // response. Chunks are sent one after another, not in parallel: 15 reviews become calls
        // of 7, 7 and 1.
        val responses =
            request.reviews
                .chunked(7)
                .map { partition ->
                    sendWithRetry(
                        context,
                        request.userBehaviorPatterns,
                        partition
                    )
                }.flatten()
        // The check runs on the flattened answers of all chunks, so it compares against the full
        // review list rather than each chunk.
        requireExactlyOneResponsePerReview(request.reviews, responses)
        TrainingOpenAiResponse.Phase3(responses)
    }

    @Deprecated("Pass ReviewAiContext")
    suspend fun trainByParts(
        threadId: String,
        request: TrainingOpenAiRequest.Phase3,
    ): TrainingOpenAiResponse.Phase3 =
        trainByParts(ReviewAiContext(threadId), request)

    /**
     * The block run in this scope comes from Phase3SendWithRetry, given this service, the answers
     * gathered so far and the last-try flag. trainByParts calls it with the defaults: an empty
     * answer list and isLastTry false.
     */
    internal suspend fun sendWithRetry(
        context: ReviewAiContext,
        userBehaviorPatterns: List<String>,
        reviews: List<ReviewAi>,
        isLastTry: Boolean = false,
        answeredReviews: List<TrainingResponseReviewAi> = emptyList()
    ): List<TrainingResponseReviewAi> = coroutineScope(
        Phase3SendWithRetry(
            answeredReviews,
            reviews,
            this,
            context,
            userBehaviorPatterns,
            isLastTry
        )
    )

    /**
     * Runs on Dispatchers.IO so the thread creation happens off the caller's dispatcher. It does
     * not use apiMode.
     */
    suspend fun generateThreadId(): String = withContext(Dispatchers.IO) {
        openAiService.createThread()
    }

    suspend fun generateContext(
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = withContext(Dispatchers.IO) {
        // Passing apiMode makes the new context match the mode that train uses.
        openAiService.createReviewContext(apiMode, metadata)
    }

    suspend fun ensureContext(
        context: ReviewAiContext,
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = withContext(Dispatchers.IO) {
        // Hands an existing context, the service's apiMode and any metadata to the service, and
        // returns the context the service gives back.
        openAiService.ensureReviewContext(apiMode, context, metadata)
    }

}
