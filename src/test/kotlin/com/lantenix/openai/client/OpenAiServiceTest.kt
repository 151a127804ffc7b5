/*
 * Exercises OpenAiService against one local OpenAiStandInServer that is started when the class is
 * built and stopped after all tests. The tests cover several areas: writing thread messages and
 * conversation items and reading them back in order, and the thread and conversation ids a review
 * context gets with and without dual write. They also cover reading an assistant's configuration
 * and running an assistant with either a typed request or raw content parts. Finally, they check
 * how a failed run, an HTTP error and a refused connection surface as exceptions.
 */
package com.lantenix.openai.client

import com.lantenix.openai.standin.OpenAiStandInServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenAiServiceTest {
    private val server = OpenAiStandInServer().start()
    /**
     * All tests share this service with its default settings. The dual-write checks build their
     * own instance.
     */
    private val service = OpenAiService(server.baseUrl, "test-key")

    @AfterAll
    fun stop() = server.stop()

    @Test
    fun `thread messages and conversation items are written and read back oldest first`() = runBlocking {
        val threadId = service.createThread()
        service.appendThreadMessages(threadId, listOf(ConversationMessageInput("first", "user"), ConversationMessageInput("second", "assistant")))
        // Each message comes back as one content part whose text value matches what was written,
        // in write order.
        assertEquals(listOf("first", "second"), service.getAllThreadMessages(threadId).map { it.content.single().text?.value })

        val conversationId = service.createConversation(mapOf("owner_id" to "42"))
        assertEquals(mapOf("owner_id" to "42"), service.getConversation(conversationId).metadata)
        // With 105 items, this checks that getAllConversationItems returns every item in write
        // order, not just the first page of the listing.
        val items = (1..105).map { ConversationMessageInput("item $it", "user") }
        service.appendConversationItems(conversationId, items)
        assertEquals(items.map { it.content }, service.getAllConversationItems(conversationId).map { it.content.single().text })
    }

    @Test
    fun `review contexts get the ids their mode needs, and dual write only the missing ones`() = runBlocking {
        // Assistants mode creates only a thread. Responses mode creates only a conversation, and
        // that conversation carries the given metadata.
        val assistants = service.createReviewContext(ReviewAiApiMode.ASSISTANTS)
        assertNotNull(assistants.threadId)
        assertNull(assistants.conversationId)
        val responses = service.createReviewContext(ReviewAiApiMode.RESPONSES, mapOf("context_type" to "review"))
        assertNull(responses.threadId)
        assertEquals(mapOf("context_type" to "review"), service.getConversation(responses.conversationId!!).metadata)
        // A context that already has the id its mode needs comes back unchanged. Asking for
        // Responses mode with an Assistants context keeps its threadId.
        assertEquals(assistants, service.ensureReviewContext(ReviewAiApiMode.ASSISTANTS, assistants))
        assertEquals(assistants.threadId, service.ensureReviewContext(ReviewAiApiMode.RESPONSES, assistants).threadId)

        val dualWrite = OpenAiService(server.baseUrl, "test-key", reviewDualWriteEnabled = true)
        // With dual write, a new context gets both a thread and a conversation even in Assistants
        // mode.
        val both = dualWrite.createReviewContext(ReviewAiApiMode.ASSISTANTS)
        assertNotNull(both.threadId)
        assertNotNull(both.conversationId)
        // Given only a conversation id, ensureReviewContext keeps that conversation and adds a
        // thread. The added thread is new, so it differs from the thread created for both.
        val completed = dualWrite.ensureReviewContext(ReviewAiApiMode.ASSISTANTS, ReviewAiContext(conversationId = both.conversationId))
        assertEquals(both.conversationId, completed.conversationId)
        assertNotNull(completed.threadId)
        assertTrue(completed.threadId != both.threadId)
    }

    @Test
    fun `an assistant's configuration is read back, and a blank id sends nothing`() = runBlocking {
        server.createAssistant("asst_config", "gpt-4o-mini")
        assertEquals("gpt-4o-mini", service.retrieveAssistantConfiguration("asst_config").model)
        // An empty assistant id fails with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { service.retrieveAssistantConfiguration("") }
        Unit
    }

    @Test
    fun `executeAssistant runs a request class and content parts to completion`() = runBlocking {
        server.createAssistant("asst_execute", "gpt-4o-mini")
        val threadId = service.createThread()
        // This form takes a request object plus its class, and decodes the answer into
        // AnalyzedAiResponse.
        val analyzed = service.executeAssistant(
            "asst_execute",
            threadId,
            AnalyzeTextOpenAiRequest(listOf(AnalyzeReview("r1", "Loved it. Will return.", "5"))),
            AnalyzeTextOpenAiRequest::class,
            AnalyzedAiResponse::class,
        )
        assertEquals(listOf("r1" to "positive"), analyzed.reviews.map { it.id to it.sentiment })

        // This form takes raw content parts: a text label naming the side, and an image URL. The
        // answer files BACK_LEFT under back and leaves front null.
        val device = service.executeAssistant(
            "asst_execute",
            threadId,
            listOf(OpenAiCompletionContent.TEXT("Type Image: BACK_LEFT"), OpenAiCompletionContent.IMAGE(mapOf("url" to "https://photos.test/back-scratch.jpg"))),
            AnalyzeDeviceResponse::class,
        )
        assertNull(device.front)
        assertEquals(DeviceImageStatusAi.DEFECTIVE, device.back?.deviceStatus)
        assertEquals(listOf(DeviceImagePositionAi.BACK_LEFT), device.back?.damagedImages)
    }

    @Test
    fun `a run that fails ends in OpenAiResponseException`() = runBlocking {
        server.createAssistant("asst_failing", "gpt-4o-mini")
        val error = assertFailsWith<OpenAiResponseException> {
            // A ReviewAiContext is sent as the request here. The run fails, and the exception
            // message carries the run status and the error code.
            service.executeAssistant("asst_failing", service.createThread(), ReviewAiContext(contextType = "nothing to answer"), ReviewAiContext::class, AnalyzedAiResponse::class)
        }
        assertTrue(error.message!!.contains("FAILED: server_error"))
    }

    @Test
    fun `an HTTP error keeps status and body and masks the key, and a refused connection is a network error`() = runBlocking {
        val error = assertFailsWith<ServiceException.Http> { service.getConversation("conv_missing") }
        assertEquals(404, error.statusCode)
        assertTrue(error.body!!.contains("conv_missing"))
        // The message quotes the Authorization header with the whole "Bearer test-key" value
        // replaced by the same number of ● characters. The key itself appears nowhere in the
        // message.
        assertTrue(error.message!!.contains("Authorization: " + "●".repeat("Bearer test-key".length)))
        assertFalse(error.message!!.contains("test-key"))

        // Binding port 0 picks a free port, and closing the socket at once leaves that port with
        // no listener, so the connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertFailsWith<ServiceException.Network> { OpenAiService("http://127.0.0.1:$closedPort/", "test-key").createThread() }
        Unit
    }
}
