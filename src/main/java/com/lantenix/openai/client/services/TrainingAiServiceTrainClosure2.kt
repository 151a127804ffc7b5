package com.lantenix.openai.client.services

import com.lantenix.openai.client.ReviewAiApiMode
import com.lantenix.openai.client.ReviewAiContext
import com.lantenix.openai.client.TrainingOpenAiRequest
import com.lantenix.openai.client.TrainingOpenAiResponse
import com.joinadcentral.retry.Retry
import kotlinx.coroutines.CoroutineScope

internal class TrainingAiServiceTrainClosure2(
    private val request: TrainingOpenAiRequest,
    private val service: TrainingAiService,
    private val context: ReviewAiContext
) : suspend (CoroutineScope) -> TrainingOpenAiResponse {

    override suspend fun invoke(scope: CoroutineScope): TrainingOpenAiResponse {
        // Each request phase uses its own assistant id and profile; the when is exhaustive over
        // the three phases, so a new phase must be added here.
        val (assistantId, profile) = when (request) {
            is TrainingOpenAiRequest.Phase1 -> service.assistantIdPhase1 to service.profilePhase1
            is TrainingOpenAiRequest.Phase2 -> service.assistantIdPhase2 to service.profilePhase2
            is TrainingOpenAiRequest.Phase3 -> service.assistantIdPhase3 to service.profilePhase3
        }

        return when (service.apiMode) {
            // Only the assistants mode wraps the call in Retry.retryOnException(2); in responses
            // mode an exception goes straight to the caller, whose split-and-retry logic is then
            // the only retry.
            ReviewAiApiMode.ASSISTANTS -> Retry.retryOnException(2) { _ ->
                service.openAiService.executeReviewOperation(
                    mode = service.apiMode,
                    context = context,
                    assistantId = assistantId,
                    profile = profile,
                    request = request,
                    requestClass = TrainingOpenAiRequest::class,
                    responseClass = TrainingOpenAiResponse::class
                )
            }
            ReviewAiApiMode.RESPONSES -> service.openAiService.executeReviewOperation(
                mode = service.apiMode,
                context = context,
                assistantId = assistantId,
                profile = profile,
                request = request,
                requestClass = TrainingOpenAiRequest::class,
                responseClass = TrainingOpenAiResponse::class
            )
        }
    }
}
