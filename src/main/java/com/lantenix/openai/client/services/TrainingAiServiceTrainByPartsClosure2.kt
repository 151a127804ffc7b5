package com.lantenix.openai.client.services

import com.lantenix.openai.client.ReviewAiContext
import com.lantenix.openai.client.TrainingOpenAiRequest
import com.lantenix.openai.client.TrainingOpenAiResponse
import kotlinx.coroutines.CoroutineScope

// Sends the reviews in chunks of seven and checks that every review got exactly one response.
internal class TrainingAiServiceTrainByPartsClosure2(
    private val request: TrainingOpenAiRequest.Phase3,
    private val service: TrainingAiService,
    private val context: ReviewAiContext
) : suspend (CoroutineScope) -> TrainingOpenAiResponse.Phase3 {
    override suspend fun invoke(scope: CoroutineScope): TrainingOpenAiResponse.Phase3 {
        // Chunks are sent one after another, not in parallel: 15 reviews become calls of 7, 7 and
        // 1.
        val responses =
            request.reviews
                .chunked(7)
                .map { partition ->
                    service.sendWithRetry(
                        context,
                        request.userBehaviorPatterns,
                        partition
                    )
                }.flatten()
        // Checked only after every chunk returns, so one bad chunk fails the whole phase and
        // discards the other results.
        requireExactlyOneResponsePerReview(request.reviews, responses)
        return TrainingOpenAiResponse.Phase3(responses)
    }
}
