/*
 * Runs the client end to end from the command line. It builds one OpenAiService from environment
 * variables and uses it for three jobs in turn: two reviews go through TextAiAnalyzerService in
 * Assistants mode, two device photos go through DevicesAnalyzerService, and
 * verifyReviewAiResponsesReadiness runs the Responses check. Each result is printed. Because all
 * three jobs share the same service, its URL and key apply to every call.
 */
package com.lantenix.openai.example

import com.lantenix.openai.client.AnalyzeDeviceRequest
import com.lantenix.openai.client.AnalyzeReview
import com.lantenix.openai.client.AnalyzeTextOpenAiRequest
import com.lantenix.openai.client.DeviceImageAi
import com.lantenix.openai.client.DeviceImagePositionAi
import com.lantenix.openai.client.OpenAiService
import com.lantenix.openai.client.ReviewAiApiMode
import com.lantenix.openai.client.services.DevicesAnalyzerService
import com.lantenix.openai.client.services.TextAiAnalyzerService
import com.lantenix.openai.client.verifyReviewAiResponsesReadiness
import kotlinx.coroutines.runBlocking

/**
 * Analyzes two reviews and one device, then runs the Responses readiness check, against the API
 * at OPENAI_API_URL (by default the stand-in on 127.0.0.1:8089).
 */
fun main() = runBlocking {
    // Each unset environment variable falls back to the literal beside it, so with none set the
    // client targets a server on the loopback address at port 8089.
    val openAiService = OpenAiService(
        apiUrl = System.getenv("OPENAI_API_URL") ?: "http://127.0.0.1:8089/",
        apiKey = System.getenv("OPENAI_API_KEY") ?: "stand-in-key",
    )

    val analyzer = TextAiAnalyzerService(
        assistantId = System.getenv("OPENAI_ASSISTANT_ID") ?: "asst_reviews",
        openAiService = openAiService,
        apiMode = ReviewAiApiMode.ASSISTANTS,
    )
    // The context comes from the analyzer's own generateContext. The answer's data holds one entry
    // per review, each carrying the id it was sent with.
    val analysis = analyzer.analyzeTexts(
        context = analyzer.generateContext(),
        request = AnalyzeTextOpenAiRequest(
            listOf(
                AnalyzeReview(id = "review-1", review = "Great repair, done in an hour. Friendly staff.", rating = "5"),
                AnalyzeReview(id = "review-2", review = "My phone came back with a scratch. Nobody called me.", rating = "2"),
            ),
        ),
    )
    // Each review is printed with its sentiment, score and one-sentence summary.
    analysis.data.forEach { println("Review ${it.id}: ${it.sentiment} (score ${it.score}) ${it.summary}") }

    // Each photo is sent as a position plus a URL. The answer has a front slot and a back slot,
    // and both are nullable, which is why they are printed directly.
    val device = DevicesAnalyzerService(model = "gpt-4o-mini", openAiService = openAiService).analyze(
        request = AnalyzeDeviceRequest(
            listOf(
                DeviceImageAi(DeviceImagePositionAi.FRONT, "https://example.com/photos/front-cracked.jpg"),
                DeviceImageAi(DeviceImagePositionAi.BACK, "https://example.com/photos/back.jpg"),
            ),
        ),
    )
    println("Device front: ${device.front}")
    println("Device back: ${device.back}")

    // ReviewServicesTest shows that a short string here fails with IllegalArgumentException, so a
    // full 64-character hex digest is passed.
    val readiness = verifyReviewAiResponsesReadiness(openAiService, "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08")
    println("Readiness: $readiness")
}
