/*
 * Tests two training rules from the services package. Phase-3 responses must match the reviews one
 * to one, though their order may differ. When a partitioned call throws, the failing partition is
 * split in halves down to single items, and only items that still fail are dropped.
 */
package com.lantenix.openai.client

import com.lantenix.openai.client.services.partitionArrayWithRetry
import com.lantenix.openai.client.services.requireExactlyOneResponsePerReview
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class TrainingRulesTest {
    private val reviews = listOf(ReviewAi("r1", "Ann", "Great.", 5), ReviewAi("r2", "Bob", "Slow.", 2))

    @Test
    fun `phase 3 needs exactly one response for each review`() {
        requireExactlyOneResponsePerReview(reviews, listOf(TrainingResponseReviewAi("r2", "b"), TrainingResponseReviewAi("r1", "a")))
        assertFailsWith<IllegalArgumentException> {
            // A repeated response for r1 fails even though every review is covered.
            requireExactlyOneResponsePerReview(reviews, listOf(TrainingResponseReviewAi("r1", "a"), TrainingResponseReviewAi("r1", "a"), TrainingResponseReviewAi("r2", "b")))
        }
        // A missing response for r2 fails too.
        assertFailsWith<IllegalArgumentException> { requireExactlyOneResponsePerReview(reviews, listOf(TrainingResponseReviewAi("r1", "a"))) }
    }

    @Test
    fun `a failing partition is split, both halves are tried, and only the failing item is dropped`() = runBlocking {
        val tried = mutableListOf<List<String>>()
        val result = partitionArrayWithRetry(listOf("a", "b", "c", "d", "e"), 4) { partition ->
            tried += partition
            if ("a" in partition) error("a fails") else partition.map(String::uppercase)
        }
        assertEquals(listOf("B", "C", "D", "E"), result)
        // The partition of four fails on a. Its halves ab and cd are tried in turn, and ab splits
        // again so that only a is dropped. Then e forms the last partition alone.
        assertEquals(listOf(listOf("a", "b", "c", "d"), listOf("a", "b"), listOf("a"), listOf("b"), listOf("c", "d"), listOf("e")), tried)
    }
}
