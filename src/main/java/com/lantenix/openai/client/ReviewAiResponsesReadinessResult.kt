/*
 * Smoke-tests the Review AI jobs over the Responses API and returns evidence of a passing run. The
 * check function validates its inputs, then builds the training, analyzer and summary services in
 * RESPONSES mode. It runs training phases 1, 2 and 3 in order, passing each phase's patterns into
 * the next, and then runs the analyzer and the sentiment summary. Each call gets its own
 * conversation from readinessContext, tagged with the job name and the digest. Any failed check
 * throws and ends the run; a full pass returns the result counts.
 */
package com.lantenix.openai.client

import com.lantenix.openai.client.services.SummarySentimentAnalyzerService
import com.lantenix.openai.client.services.TextAiAnalyzerService
import com.lantenix.openai.client.services.TrainingAiService

/** Evidence from a Review AI Responses readiness check. */
data class ReviewAiResponsesReadinessResult(
    val configurationDigest: String,
    val profileCount: Int,
    val phase3ResponseCount: Int,
    val analyzedReviewCount: Int,
)

/**
 * Exercise every Review AI job through the Responses API end-to-end.
 *
 * Runs the typed training, analyzer and summary services and validates
 * review-ID correspondence and output contracts.
 */
suspend fun verifyReviewAiResponsesReadiness(
    openAiService: OpenAiService,
    configurationDigest: String,
): ReviewAiResponsesReadinessResult {
    /**
     * Only the length is checked, not the characters. A 63- or 65-character digest throws
     * IllegalArgumentException before any conversation is created.
     */
    require(configurationDigest.length == 64) { "A versioned Review AI configuration digest is required." }
    /**
     * Runs requireExported on every registered profile before any service is built, so a profile
     * failure also stops the run before any network call.
     */
    ReviewAiProfiles.all.forEach(ReviewAiProfile::requireExported)
    val trainingService = TrainingAiService(
        assistantIdPhase1 = "",
        assistantIdPhase2 = "",
        assistantIdPhase3 = "",
        openAiService = openAiService,
        apiMode = ReviewAiApiMode.RESPONSES,
    )
    val analyzerService = TextAiAnalyzerService(
        assistantId = "",
        openAiService = openAiService,
        apiMode = ReviewAiApiMode.RESPONSES,
    )
    val summaryService = SummarySentimentAnalyzerService(
        assistantId = "",
        openAiService = openAiService,
        apiMode = ReviewAiApiMode.RESPONSES,
    )

    /**
     * The cast throws ClassCastException if train returns a different response subtype, so a wrong
     * phase mapping fails here rather than later.
     */
    val phase1 = trainingService.train(
        context = readinessContext(openAiService, "smoke_phase_1", configurationDigest),
        request = TrainingOpenAiRequest.Phase1(
            listOf(
                ReviewAi(reviewId = "r1", reviewerName = "Taylor", review = "Fast and friendly service.", rating = 5, responseDraft = "Thank you for visiting."),
                ReviewAi(reviewId = "r2", reviewerName = "Morgan", review = "The wait was longer than expected.", rating = 3, responseDraft = "We appreciate the feedback."),
            ),
        ),
    ) as TrainingOpenAiResponse.Phase1
    check(phase1.foundUserPatterns.isNotEmpty()) { "Review training phase 1 returned no patterns." }

    /**
     * Phase 2 needs phase 1's patterns as input, which is why the emptiness check above must come
     * first.
     */
    val phase2 = trainingService.train(
        context = readinessContext(openAiService, "smoke_phase_2", configurationDigest),
        request = TrainingOpenAiRequest.Phase2(
            phase1.foundUserPatterns,
            listOf(
                SelectedTrainingReviewAi(testingReview = "Helpful team.", clientResponse = "Thank you for your kind feedback."),
                SelectedTrainingReviewAi(testingReview = "Slow appointment.", clientResponse = "We apologize for the delay and will improve."),
            ),
        ),
    ) as TrainingOpenAiResponse.Phase2
    check(phase2.foundUserPatterns.isNotEmpty()) { "Review training phase 2 returned no patterns." }

    val trainingReviews = listOf(
        ReviewAi(reviewId = "reply-1", reviewerName = "Casey", review = "Everything went smoothly.", rating = 5),
        ReviewAi(reviewId = "reply-2", reviewerName = "Jordan", review = "Communication could be clearer.", rating = 2),
    )
    /**
     * Phase 3 goes through trainByParts with phase 2's patterns. Its output is checked by review
     * ID rather than by position.
     */
    val phase3 = trainingService.trainByParts(
        context = readinessContext(openAiService, "smoke_phase_3", configurationDigest),
        request = TrainingOpenAiRequest.Phase3(phase2.foundUserPatterns, trainingReviews),
    )
    /**
     * Set equality ignores order and duplicates but fails on a missing ID or an extra one. For
     * example, {reply-1, reply-2} against {reply-1} fails. mapNotNull drops any request review
     * that has no ID.
     */
    check(
        trainingReviews.mapNotNull(ReviewAi::reviewId).toSet() ==
            phase3.responses.map { it.reviewId }.toSet(),
    ) { "Review training phase 3 did not return every review ID." }

    val analyzedReviews = AnalyzeTextOpenAiRequest(
        listOf(
            AnalyzeReview(id = "analysis-1", review = "The staff was excellent.", rating = "5"),
            AnalyzeReview(id = "analysis-2", review = "The visit took too long.", rating = "2"),
        ),
    )
    val analysis = analyzerService.analyzeTexts(
        context = readinessContext(openAiService, "smoke_review_analyzer", configurationDigest),
        request = analyzedReviews,
    )
    /**
     * The same two-way ID check is applied to the analyzer output, so an unknown or dropped id
     * fails the run.
     */
    check(setOf("analysis-1", "analysis-2") == analysis.data.map { it.id }.toSet()) {
        "Review analyzer did not return every review ID."
    }

    val summary = summaryService.analyze(
        context = readinessContext(openAiService, "smoke_summary_sentiment", configurationDigest),
        request = AnalyzeSentimentSummaryOpenAiRequest(
            language = "en",
            content = AnalyzeSentimentSummaryContent(
                positive = SummaryCommentsReviews(highlights = listOf("friendly staff", "quick service")),
                neutral = SummaryCommentsReviews(expressions = listOf("acceptable visit")),
                negative = SummaryCommentsReviews(criticisms = listOf("long wait")),
            ),
        ),
    )
    /**
     * All three sentiment sections must be non-blank. Each check names the section that failed.
     */
    check(summary.summaries.positive.isNotBlank()) { "Positive sentiment summary is blank." }
    check(summary.summaries.neutral.isNotBlank()) { "Neutral sentiment summary is blank." }
    check(summary.summaries.negative.isNotBlank()) { "Negative sentiment summary is blank." }

    /**
     * The counts are the raw list sizes. Because the ID checks used sets, a response that repeated
     * reply-1 would still pass, and phase3ResponseCount would then be 3.
     */
    return ReviewAiResponsesReadinessResult(
        configurationDigest = configurationDigest,
        profileCount = 5,
        phase3ResponseCount = phase3.responses.size,
        analyzedReviewCount = analysis.data.size,
    )
}

/**
 * Opens a new conversation for every job, labelled with the job's context type, a fixed corpus tag
 * and the digest. The same contextType is stored on the returned ReviewAiContext.
 */
private suspend fun readinessContext(
    openAiService: OpenAiService,
    contextType: String,
    configurationDigest: String,
): ReviewAiContext = ReviewAiContext(
    conversationId = openAiService.createConversation(
        mapOf(
            "context_type" to contextType,
            "corpus" to "anonymized_review_readiness_v1",
            "configuration_digest" to configurationDigest,
        ),
    ),
    contextType = contextType,
)
