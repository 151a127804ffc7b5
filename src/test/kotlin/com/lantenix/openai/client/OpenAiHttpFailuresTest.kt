/*
 * Tests how OpenAiService reacts to HTTP answers, using a Ktor MockEngine inside an HttpClient set
 * up by configureOpenAiHttpClient. The engine records every request and answers from a scripted
 * list, so a test can count attempts and read the body that was sent. The cases are: retries on
 * 429 and 5xx but not on 400, the configured responses model replacing the profile's model, and a
 * refusal part ending in OpenAiResponseException.
 */
package com.lantenix.openai.client

import com.lantenix.openai.client.services.SummarySentimentAnalyzerService
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.content.TextContent
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive

/** HTTP answers that the stand-in does not give, through Ktor's MockEngine. */
class OpenAiHttpFailuresTest {
    /**
     * JUnit's default lifecycle gives each test method a fresh list. The first test still clears
     * it midway, because the answer index is derived from this list's size.
     */
    private val requests = mutableListOf<HttpRequestData>()

    private fun service(vararg answers: Pair<HttpStatusCode, String>, reviewResponsesModel: String? = null) = OpenAiService(
        HttpClient(MockEngine { request ->
            requests += request
            // The nth request gets the nth answer, and every later request repeats the last one.
            // With three answers, requests 1, 2 and 3 get answers 0, 1 and 2, and a fourth request
            // would get answer 2 again.
            val (status, body) = answers[minOf(requests.size, answers.size) - 1]
            respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
        }) { configureOpenAiHttpClient("http://openai.mock/", "test-key") },
        reviewResponsesModel = reviewResponsesModel,
    )

    /**
     * Builds a completed Responses body with one assistant message. The given content parts are
     * joined with ", " into its content array.
     */
    private fun response(vararg content: String) =
        """{"id":"resp_1","status":"completed","model":"gpt-custom","output":[{"id":"msg_1","type":"message","role":"assistant","content":[${content.joinToString()}]}]}"""

    /**
     * Calls the Responses path with a ready conversation id and an empty assistant id. All three
     * comment buckets are empty, because the mocked answer does not depend on the input.
     */
    private suspend fun summarize(service: OpenAiService) = SummarySentimentAnalyzerService("", service, ReviewAiApiMode.RESPONSES).analyze(
        ReviewAiContext(conversationId = "conv_1"),
        AnalyzeSentimentSummaryOpenAiRequest("en", AnalyzeSentimentSummaryContent(SummaryCommentsReviews(), SummaryCommentsReviews(), SummaryCommentsReviews())),
    )

    @Test
    fun `429 and 5xx are retried until the call succeeds, 400 is not retried`() = runBlocking {
        val assistant = """{"id":"asst_1","model":"gpt-4o-mini"}"""
        // The script is 429, then 503, then 200. That means two retries before success, so three
        // requests in all.
        val retried = service(HttpStatusCode.TooManyRequests to "{}", HttpStatusCode.ServiceUnavailable to "{}", HttpStatusCode.OK to assistant)
        assertEquals("gpt-4o-mini", retried.retrieveAssistantConfiguration("asst_1").model)
        assertEquals(3, requests.size)

        requests.clear()
        // A 400 fails at once with ServiceException.Http carrying the status code, after a single
        // request.
        val error = assertFailsWith<ServiceException.Http> {
            service(HttpStatusCode.BadRequest to """{"error":{"message":"bad"}}""").retrieveAssistantConfiguration("asst_1")
        }
        assertEquals(400, error.statusCode)
        assertEquals(1, requests.size)
    }

    @Test
    fun `a configured responses model replaces the profile's model in the request`() = runBlocking {
        val text = """{"summaries":{"negative":"","neutral":"","positive":""}}"""
        // The answer text is wrapped in JsonPrimitive so that its quotes are escaped inside the
        // output_text part. The model is given with surrounding spaces, and the body check shows
        // it is sent trimmed.
        summarize(service(HttpStatusCode.OK to response("""{"type":"output_text","text":${JsonPrimitive(text)}}"""), reviewResponsesModel = " gpt-custom "))
        assertTrue((requests.single().body as TextContent).text.contains(""""model":"gpt-custom""""))
    }

    @Test
    fun `a refused response ends in OpenAiResponseException`() = runBlocking {
        val error = assertFailsWith<OpenAiResponseException> {
            // A refusal part in place of output_text ends the call with a message containing
            // "refused".
            summarize(service(HttpStatusCode.OK to response("""{"type":"refusal","refusal":"I cannot help with that."}""")))
        }
        assertTrue(error.message!!.contains("refused"))
    }
}
