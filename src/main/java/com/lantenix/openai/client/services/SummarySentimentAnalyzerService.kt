/*
 * Summarizes review comments per sentiment through the shared review-operation path. analyze
 * passes the caller's context and request, together with this service's assistant id, API mode and
 * profile, to OpenAiService.executeReviewOperation. The request and response classes are given
 * explicitly so that the request can be encoded and the answer decoded into
 * AnalyzedSummarySentimentAiResponse.
 */
package com.lantenix.openai.client.services

import com.lantenix.openai.client.AnalyzeSentimentSummaryOpenAiRequest
import com.lantenix.openai.client.AnalyzedSummarySentimentAiResponse
import com.lantenix.openai.client.OpenAiService
import com.lantenix.openai.client.ReviewAiApiMode
import com.lantenix.openai.client.ReviewAiContext
import com.lantenix.openai.client.ReviewAiProfile
import com.lantenix.openai.client.ReviewAiProfiles

/**
 * Summarizes the positive, neutral and negative comments of reviews, one summary a sentiment.
 */
class SummarySentimentAnalyzerService(
    private val assistantId: String,
    private val openAiService: OpenAiService,
    private val apiMode: ReviewAiApiMode = ReviewAiApiMode.ASSISTANTS,
    private val profile: ReviewAiProfile = ReviewAiProfiles.summarySentiment,
) {
    /**
     * In Responses mode the assistant id may be empty, as OpenAiHttpFailuresTest shows. A refused
     * or undecodable answer ends the call in OpenAiResponseException.
     */
    suspend fun analyze(
        context: ReviewAiContext,
        request: AnalyzeSentimentSummaryOpenAiRequest,
    ): AnalyzedSummarySentimentAiResponse = openAiService.executeReviewOperation(
        mode = apiMode,
        context = context,
        assistantId = assistantId,
        profile = profile,
        request = request,
        requestClass = AnalyzeSentimentSummaryOpenAiRequest::class,
        responseClass = AnalyzedSummarySentimentAiResponse::class,
    )
}
