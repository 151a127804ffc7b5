@file:JvmName("TrainingAiServiceKt")

package com.lantenix.openai.client.services

import com.lantenix.openai.client.ReviewAi
import com.lantenix.openai.client.TrainingResponseReviewAi
import kotlin.coroutines.cancellation.CancellationException

/**
 * Throws IllegalArgumentException unless reviews and responses carry the same IDs, each exactly
 * once. For example, reviews r1,r2 with responses r2,r1 pass, but responses r1,r1 fail.
 */
fun requireExactlyOneResponsePerReview(
    reviews: List<ReviewAi>,
    responses: List<TrainingResponseReviewAi>
) {
    // A null reviewId counts as a value, so two reviews without an ID are duplicates and fail the
    // check.
    val expectedReviewIds = reviews.map(ReviewAi::reviewId)
    val actualReviewIds = responses.map(TrainingResponseReviewAi::reviewId)
    val expectedUnique = expectedReviewIds.toSet()
    val actualUnique = actualReviewIds.toSet()
    // Fails on duplicate IDs in the input as well as in the responses; order does not matter, only
    // that the two ID sets match.
    require(
        expectedReviewIds.size == expectedUnique.size &&
            actualReviewIds.size == actualUnique.size &&
            actualUnique == expectedUnique
    ) { "Phase 3 must return every input review ID exactly once." }
}

/**
 * Splits array into chunks of partitionSize and halves a failing chunk until the failure is down
 * to single items. chunked throws if partitionSize is not positive.
 */
suspend fun <T, R> partitionArrayWithRetry(
    array: List<T>,
    partitionSize: Int,
    processPartition: suspend (partition: List<T>) -> List<R>
): List<R> {
    // Results are added in processing order, so successful items keep their input order.
    val result = mutableListOf<R>()

    // Recursive retry function
    suspend fun retryPartition(partition: List<T>): Boolean =
        try {
            // Attempt to process the current partition
            result.addAll(processPartition(partition))
            true // Success
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Other exceptions are swallowed here; a single item that keeps failing is dropped without
            // being reported.
            if (partition.size > 1) {
                // If the partition has more than one element, split it into halves and retry
                val mid = partition.size / 2
                // Halves of 5 items are sizes 2 and 3, since mid rounds down.
                val firstHalf = partition.subList(0, mid)
                val secondHalf = partition.subList(mid, partition.size)

                // Retry both halves, so a failing item does not take the other half down with it
                val firstHalfSuccess = retryPartition(firstHalf)
                retryPartition(secondHalf) && firstHalfSuccess
            } else {
                // If it's a single item, we can't split further
                false
            }
        }

    // Process each partition of the main array
    array
        .chunked(partitionSize)
        .forEach { partition ->
            retryPartition(partition)
        }

    // May hold fewer results than inputs; callers get no signal of which items were dropped.
    return result
}
