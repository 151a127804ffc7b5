/*
 * Tests the rules of executeReviewOperation through TextAiAnalyzerService and TrainingAiService,
 * against a local OpenAiStandInServer where asst_reviews is registered once. The cases are:
 * refused contexts (out of sync, missing the id their mode needs, or paired with a profile that is
 * not exported), dual write mirroring each exchange into the other store, and an incomplete
 * response that mirrors only the user message. The last two cases are a mirror failure reported to
 * mirrorFailureHandler while the operation still returns, and output that does not decode.
 */
package com.lantenix.openai.client

import com.lantenix.openai.client.services.TextAiAnalyzerService
import com.lantenix.openai.client.services.TrainingAiService
import com.lantenix.openai.standin.OpenAiStandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** The rules of executeReviewOperation, through the services that call it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReviewOperationTest {
    /**
     * PER_CLASS keeps this one server, with its assistant, for every test.
     */
    private val server = OpenAiStandInServer().start().apply { createAssistant("asst_reviews", "gpt-4o-mini") }
    private val service = OpenAiService(server.baseUrl, "test-key")
    private val reviews = AnalyzeTextOpenAiRequest(listOf(AnalyzeReview("r1", "Quick and kind. Thanks.", "5")))

    @AfterAll
    fun stop() = server.stop()

    /**
     * Builds an analyzer for the given mode and profile; the profile defaults to reviewAnalyzer.
     */
    private fun analyzer(service: OpenAiService, mode: ReviewAiApiMode, profile: ReviewAiProfile = ReviewAiProfiles.reviewAnalyzer) =
        TextAiAnalyzerService("asst_reviews", service, mode, profile)

    @Test
    fun `a context is refused when out of sync in Assistants mode or without the id its mode needs`() = runBlocking {
        val threadId = service.createThread()
        assertFailsWith<IllegalStateException> {
            // An out_of_sync status in Assistants mode fails with IllegalStateException, even
            // though the thread exists.
            analyzer(service, ReviewAiApiMode.ASSISTANTS).analyzeTexts(ReviewAiContext(threadId = threadId, synchronizationStatus = "out_of_sync"), reviews)
        }
        // A missing id fails with IllegalArgumentException: Assistants mode needs a threadId, and
        // Responses mode needs a conversationId.
        assertFailsWith<IllegalArgumentException> { analyzer(service, ReviewAiApiMode.ASSISTANTS).analyzeTexts(ReviewAiContext(conversationId = "conv_1"), reviews) }
        assertFailsWith<IllegalArgumentException> { analyzer(service, ReviewAiApiMode.RESPONSES).analyzeTexts(ReviewAiContext(threadId = threadId), reviews) }
        // A copy of the profile with exported = false is refused in Responses mode with
        // IllegalStateException, even when the context is valid.
        val notExported = ReviewAiProfiles.reviewAnalyzer.copy(exported = false)
        assertFailsWith<IllegalStateException> {
            analyzer(service, ReviewAiApiMode.RESPONSES, notExported).analyzeTexts(service.createReviewContext(ReviewAiApiMode.RESPONSES), reviews)
        }
        Unit
    }

    @Test
    fun `with dual write the exchange is mirrored into the other store`() = runBlocking {
        val dualWrite = OpenAiService(server.baseUrl, "test-key", reviewDualWriteEnabled = true)
        val assistantsContext = dualWrite.createReviewContext(ReviewAiApiMode.ASSISTANTS)
        analyzer(dualWrite, ReviewAiApiMode.ASSISTANTS).analyzeTexts(assistantsContext, reviews)
        // In Assistants mode the exchange is also written to the conversation, as one user item
        // followed by one assistant item.
        assertEquals(listOf("user", "assistant"), dualWrite.getAllConversationItems(assistantsContext.conversationId!!).map { it.role })

        val responsesContext = dualWrite.createReviewContext(ReviewAiApiMode.RESPONSES)
        val analysis = analyzer(dualWrite, ReviewAiApiMode.RESPONSES).analyzeTexts(responsesContext, reviews)
        val mirrored = dualWrite.getAllThreadMessages(responsesContext.threadId!!)
        assertEquals(listOf("user", "assistant"), mirrored.map { it.role })
        // In Responses mode the exchange is mirrored into the thread, and the assistant message's
        // text contains the returned summary.
        assertTrue(mirrored.last().content.single().text!!.value.contains(analysis.data.single().summary))
    }

    @Test
    fun `an incomplete response rethrows after mirroring only the user message`() = runBlocking {
        val dualWrite = OpenAiService(server.baseUrl, "test-key", reviewDualWriteEnabled = true)
        val context = dualWrite.createReviewContext(ReviewAiApiMode.RESPONSES)
        val training = TrainingAiService("", "", "", dualWrite, ReviewAiApiMode.RESPONSES)
        val error = assertFailsWith<OpenAiResponseException> {
            // With this input the response comes back incomplete. The user message is already in
            // the thread, but no assistant message follows it.
            training.train(context, TrainingOpenAiRequest.Phase3(listOf("Friendly."), listOf(ReviewAi("r1", "Sam", " ", 4))))
        }
        assertTrue(error.message!!.contains("did not complete: reason"))
        assertEquals(listOf("user"), dualWrite.getAllThreadMessages(context.threadId!!).map { it.role })
    }

    @Test
    fun `a failed mirror goes to the handler and the operation still returns`() = runBlocking {
        val failures = mutableListOf<Throwable>()
        val dualWrite = OpenAiService(server.baseUrl, "test-key", mirrorFailureHandler = { _, error -> failures += error }, reviewDualWriteEnabled = true)
        // The threadId names a thread that does not exist, so the mirror write gets a 404. That
        // error reaches the handler as ServiceException.Http while analyzeTexts still returns the
        // review.
        val context = ReviewAiContext(threadId = "thread_missing", conversationId = dualWrite.createConversation())
        assertEquals(listOf("r1"), analyzer(dualWrite, ReviewAiApiMode.RESPONSES).analyzeTexts(context, reviews).data.map { it.id })
        assertEquals(404, assertIs<ServiceException.Http>(failures.single()).statusCode)
    }

    @Test
    fun `output that does not decode ends in OpenAiResponseException`() = runBlocking {
        val error = assertFailsWith<OpenAiResponseException> {
            // An analyzer request is paired with the summarySentiment profile. The answer does not
            // decode into AnalyzedSummarySentimentAiResponse, and the failure surfaces as
            // OpenAiResponseException.
            service.executeReviewOperation(
                ReviewAiApiMode.RESPONSES,
                service.createReviewContext(ReviewAiApiMode.RESPONSES),
                "",
                ReviewAiProfiles.summarySentiment,
                reviews,
                AnalyzeTextOpenAiRequest::class,
                AnalyzedSummarySentimentAiResponse::class,
            )
        }
        assertTrue(error.message!!.contains("malformed structured output"))
    }
}
