/*
 * Sends one phase 3 request for the reviews still lacking an answer and appends the responses to
 * those already answered. On failure the batch is halved, and each half goes back through
 * service.sendWithRetry in turn, with the first half's result feeding the second call so answers
 * accumulate. A lone review that keeps failing is dropped after one retry flagged as last.
 */
package com.lantenix.openai.client.services

import com.lantenix.openai.client.ReviewAi
import com.lantenix.openai.client.ReviewAiContext
import com.lantenix.openai.client.TrainingOpenAiRequest
import com.lantenix.openai.client.TrainingOpenAiResponse
import com.lantenix.openai.client.TrainingResponseReviewAi
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * The body of [TrainingAiService.sendWithRetry]: sends the reviews not yet answered and, when that
 * fails, retries each half of them.
 */
internal class Phase3SendWithRetry(
    private val answeredReviews: List<TrainingResponseReviewAi>,
    private val reviews: List<ReviewAi>,
    private val service: TrainingAiService,
    private val context: ReviewAiContext,
    private val userBehaviorPatterns: List<String>,
    private val isLastTry: Boolean
) : suspend (CoroutineScope) -> List<TrainingResponseReviewAi> {

    override suspend fun invoke(scope: CoroutineScope): List<TrainingResponseReviewAi> {
        // Matching is by reviewId against every answered response.
        val unansweredReviews = reviews.filter { review ->
            answeredReviews.none { it.reviewId == review.reviewId }
        }

        // With nothing left to send, the accumulated answers are returned unchanged; this also
        // ends the recursion.
        if (unansweredReviews.isEmpty()) {
            return answeredReviews
        }

        return try {
            // If the response is of another type, the cast throws inside the try, so it is handled
            // like a failed request.
            val response = service.train(
                context = context,
                request = TrainingOpenAiRequest.Phase3(
                    userBehaviorPatterns = userBehaviorPatterns,
                    reviews = unansweredReviews
                )
            ) as TrainingOpenAiResponse.Phase3
            requireExactlyOneResponsePerReview(unansweredReviews, response.responses)
            answeredReviews + response.responses
        } catch (error: Throwable) {
            // Cancellation is rethrown, so a cancelled caller is not answered with partial results.
            if (error is CancellationException) throw error
            service.logger.e {
                "Review phase 3 processing failed count=${unansweredReviews.size} error=${error::class.simpleName ?: "TrainingError"}"
            }
            // A single review can't be split further: a first failure earns one retry with
            // isLastTry set, and a failure on that retry drops the review.
            if (unansweredReviews.size <= 1) {
                return if (isLastTry)
                    answeredReviews
                else
                    service.sendWithRetry(
                        context = context,
                        userBehaviorPatterns = userBehaviorPatterns,
                        reviews = unansweredReviews,
                        isLastTry = true,
                        answeredReviews = answeredReviews
                    )
            }

            // Retry each half of the failed batch separately
            val middle = unansweredReviews.size / 2
            // For example, 5 reviews give middle 2 and halves of 2 and 3; size is at least 2 here,
            // so neither half is empty.
            val firstHalf = unansweredReviews.subList(0, middle)
            val secondHalf = unansweredReviews.subList(middle, unansweredReviews.size)

            // Both halves restart with isLastTry false, so each can be split again.
            service.sendWithRetry(
                context = context,
                userBehaviorPatterns = userBehaviorPatterns,
                reviews = firstHalf,
                isLastTry = false,
                answeredReviews = answeredReviews
            ).let { response ->
                service.sendWithRetry(
                    context = context,
                    userBehaviorPatterns = userBehaviorPatterns,
                    reviews = secondHalf,
                    isLastTry = false,
                    answeredReviews = response
                )
            }
        }
    }
}
