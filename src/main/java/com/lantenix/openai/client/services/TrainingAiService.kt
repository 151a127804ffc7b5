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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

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

    /**
     * coroutineScope keeps work started in the closure tied to this call: the call returns only
     * after all of it finishes, and a failure in one part cancels the rest and is rethrown here.
     */
    suspend fun train(
        context: ReviewAiContext,
        request: TrainingOpenAiRequest,
    ): TrainingOpenAiResponse = coroutineScope(TrainingAiServiceTrainClosure2(request, this, context))

    /**
     * Builds a context from the thread ID alone, with no conversation ID.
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
    ): TrainingOpenAiResponse.Phase3 = coroutineScope(TrainingAiServiceTrainByPartsClosure2(request, this, context))

    @Deprecated("Pass ReviewAiContext")
    suspend fun trainByParts(
        threadId: String,
        request: TrainingOpenAiRequest.Phase3,
    ): TrainingOpenAiResponse.Phase3 =
        trainByParts(ReviewAiContext(threadId), request)

    /**
     * Default arguments describe the first attempt: not the last try, and no reviews answered yet.
     * Previously answered reviews are handed to the closure with the rest so it can carry them
     * across attempts.
     */
    internal suspend fun sendWithRetry(
        context: ReviewAiContext,
        userBehaviorPatterns: List<String>,
        reviews: List<ReviewAi>,
        isLastTry: Boolean = false,
        answeredReviews: List<TrainingResponseReviewAi> = emptyList()
    ): List<TrainingResponseReviewAi> = coroutineScope(
        TrainingAiServiceSendWithRetryClosure2(
            answeredReviews,
            reviews,
            this,
            context,
            userBehaviorPatterns,
            isLastTry
        )
    )

    /**
     * The OpenAI call blocks, so it runs on Dispatchers.IO and the caller's dispatcher stays free.
     */
    suspend fun generateThreadId(): String = withContext(Dispatchers.IO) {
        openAiService.createThread()
    }

    /**
     * The context is created for the configured apiMode, so callers need not know which API style
     * backs it.
     */
    suspend fun generateContext(
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = withContext(Dispatchers.IO) {
        openAiService.createReviewContext(apiMode, metadata)
    }

    /**
     * Unlike generateContext, this takes an existing context and hands it to the service along
     * with the apiMode and metadata.
     */
    suspend fun ensureContext(
        context: ReviewAiContext,
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = withContext(Dispatchers.IO) {
        openAiService.ensureReviewContext(apiMode, context, metadata)
    }

}
