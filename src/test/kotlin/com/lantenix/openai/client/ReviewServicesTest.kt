/*
 * Runs each review service against a local OpenAiStandInServer that is shared by the class and has
 * asst_reviews registered. The tests cover text analysis in both API modes, the three training
 * phases with phase 3 split into batches, and sentiment summaries. They also cover device photo
 * analysis, the readiness check, parsing the API mode from an environment value, and splitting a
 * failing phase 3 batch. One TrainingAiService in Responses mode is shared by the training tests.
 */
package com.lantenix.openai.client

import com.lantenix.openai.client.services.DevicesAnalyzerService
import com.lantenix.openai.client.services.SummarySentimentAnalyzerService
import com.lantenix.openai.client.services.TextAiAnalyzerService
import com.lantenix.openai.client.services.TrainingAiService
import com.lantenix.openai.standin.OpenAiStandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReviewServicesTest {
    private val server = OpenAiStandInServer().start().apply { createAssistant("asst_reviews", "gpt-4o-mini") }
    private val service = OpenAiService(server.baseUrl, "test-key")
    /**
     * Built in Responses mode with three empty string arguments; the training tests pass with them
     * empty.
     */
    private val training = TrainingAiService("", "", "", service, ReviewAiApiMode.RESPONSES)

    @AfterAll
    fun stop() = server.stop()

    @Test
    fun `reviews are analyzed in Assistants and in Responses mode`() = runBlocking {
        val request = AnalyzeTextOpenAiRequest(listOf(AnalyzeReview("a", "Superb work. Fast too.", "5"), AnalyzeReview("b", "Rude staff.", "1")))
        // Loops over every ReviewAiApiMode entry and passes the mode as the assertion message, so
        // a failure names its mode. The expected summary, "Superb work.", is the first sentence of
        // review a.
        for (mode in ReviewAiApiMode.entries) {
            val analyzer = TextAiAnalyzerService("asst_reviews", service, mode)
            val analysis = analyzer.analyzeTexts(analyzer.generateContext(), request)
            assertEquals(listOf("a" to "positive", "b" to "negative"), analysis.data.map { it.id to it.sentiment }, "$mode")
            assertEquals("Superb work.", analysis.data.first().summary)
        }
    }

    @Test
    fun `training learns patterns in phases 1 and 2 and replies in parts of seven in phase 3`() = runBlocking {
        // Phase 1's single pattern quotes the owner's draft reply. Phase 2 then keeps that pattern
        // first and appends one drawn from the new client response.
        val phase1 = training.train(
            training.generateContext(),
            TrainingOpenAiRequest.Phase1(listOf(ReviewAi("r1", "Ann", "Nice.", 5, responseDraft = "Thanks, Ann!"))),
        ) as TrainingOpenAiResponse.Phase1
        assertTrue(phase1.foundUserPatterns.single().contains("Thanks, Ann!"))
        val phase2 = training.train(
            training.generateContext(),
            TrainingOpenAiRequest.Phase2(phase1.foundUserPatterns, listOf(SelectedTrainingReviewAi("Too slow.", "Sorry for the wait."))),
        ) as TrainingOpenAiResponse.Phase2
        assertEquals(phase1.foundUserPatterns, phase2.foundUserPatterns.take(1))
        assertTrue(phase2.foundUserPatterns.last().contains("Sorry for the wait."))

        val context = training.generateContext()
        // Ratings are it % 5 + 1, which for reviews 1 to 9 gives 2, 3, 4, 5, 1, 2, 3, 4, 5.
        val reviews = (1..9).map { ReviewAi("r$it", "Reviewer $it", "Review $it.", it % 5 + 1) }
        // trainByParts sends the reviews in parts of seven, so nine reviews make two user items,
        // with 7 and 2 reviews. The replies still come back in input order.
        val phase3 = training.trainByParts(context, TrainingOpenAiRequest.Phase3(phase2.foundUserPatterns, reviews))
        assertEquals(reviews.map { it.reviewId }, phase3.responses.map { it.reviewId })
        assertTrue(phase3.responses.first().response.startsWith("Dear Reviewer 1,"))
        // Each user item's text is the JSON request. The size of its "reviews" array gives the
        // batch size.
        val sent = service.getAllConversationItems(context.conversationId!!).filter { it.role == "user" }
            .map { Json.parseToJsonElement(it.content.single().text!!).jsonObject.getValue("reviews").jsonArray.size }
        assertEquals(listOf(7, 2), sent)
    }

    @Test
    fun `sentiment summaries are built from each bucket's comments`() = runBlocking {
        val summaries = SummarySentimentAnalyzerService("asst_reviews", service, ReviewAiApiMode.RESPONSES).analyze(
            service.createReviewContext(ReviewAiApiMode.RESPONSES),
            AnalyzeSentimentSummaryOpenAiRequest(
                "en",
                AnalyzeSentimentSummaryContent(SummaryCommentsReviews(criticisms = listOf("long wait")), SummaryCommentsReviews(), SummaryCommentsReviews(highlights = listOf("kind staff"))),
            ),
        ).summaries
        // Each non-empty bucket is summarized from its comments, and the empty neutral bucket
        // gives "".
        assertEquals(AnalyzedSummaries(negative = "Customers mention long wait.", neutral = "", positive = "Customers mention kind staff."), summaries)
    }

    @Test
    fun `a device with a cracked front and a clean back`() = runBlocking {
        // Front and back photos only: the cracked front is BROKEN with FRONT damaged, and the back
        // is CORRECT with no damaged parts.
        val device = DevicesAnalyzerService("gpt-4o-mini", service).analyze(
            request = AnalyzeDeviceRequest(
                listOf(
                    DeviceImageAi(DeviceImagePositionAi.FRONT, "https://photos.test/front-cracked.jpg"),
                    DeviceImageAi(DeviceImagePositionAi.BACK, "https://photos.test/back.jpg"),
                ),
            ),
        )
        assertEquals(DeviceImageStatusAi.BROKEN, device.front?.deviceStatus)
        assertEquals(listOf(DeviceImagePositionAi.FRONT), device.front?.damagedImages)
        assertEquals(DeviceImageStatusAi.CORRECT, device.back?.deviceStatus)
        assertEquals(emptyList(), device.back?.damagedParts)
    }

    @Test
    fun `the readiness check runs every review job through the Responses API`() = runBlocking {
        // The digest is 64 hex characters. The result echoes it along with three counts, while a
        // short string fails with IllegalArgumentException.
        val digest = "0123456789abcdef".repeat(4)
        assertEquals(ReviewAiResponsesReadinessResult(digest, 5, 2, 2), verifyReviewAiResponsesReadiness(service, digest))
        assertFailsWith<IllegalArgumentException> { verifyReviewAiResponsesReadiness(service, "short") }
        Unit
    }

    @Test
    fun `the API mode is read from the environment`() {
        // Null and blank values fall back to ASSISTANTS. Surrounding spaces are ignored and case
        // does not matter, so " Responses " parses to RESPONSES. An unknown name fails.
        assertEquals(ReviewAiApiMode.ASSISTANTS, ReviewAiApiMode.fromEnvironment(null))
        assertEquals(ReviewAiApiMode.ASSISTANTS, ReviewAiApiMode.fromEnvironment(" "))
        assertEquals(ReviewAiApiMode.RESPONSES, ReviewAiApiMode.fromEnvironment(" Responses "))
        assertFailsWith<IllegalArgumentException> { ReviewAiApiMode.fromEnvironment("agents") }
    }

    @Test
    fun `a failing phase 3 batch is split and retried, and a review never answered fails trainByParts`() = runBlocking {
        // r2 has an empty review text. sendWithRetry splits and retries the failing batch, and
        // returns replies for r1, r3 and r4 only. trainByParts with the same reviews fails with
        // IllegalArgumentException because r2 is never answered.
        val reviews = listOf(ReviewAi("r1", "Ann", "Great.", 5), ReviewAi("r2", "Bob", "", 2), ReviewAi("r3", "Cy", "Fine.", 3), ReviewAi("r4", "Di", "Ok.", 4))
        val context = training.generateContext()
        assertEquals(listOf("r1", "r3", "r4"), training.sendWithRetry(context, listOf("Short."), reviews).map { it.reviewId })
        assertFailsWith<IllegalArgumentException> { training.trainByParts(context, TrainingOpenAiRequest.Phase3(listOf("Short."), reviews)) }
        Unit
    }
}
