/*
 * Defines the review operations used in Responses mode as ReviewAiProfile values. Each profile
 * carries an operation name, the model, prompt instructions, a response format name and a JSON
 * Schema for the answer. The schemas are built by small private helpers that emit kotlinx
 * JsonObjects. objectSchema makes every listed property required and forbids any other, which is
 * the form strict structured output expects. The three training phases also share phaseSchema,
 * which pins a "type" discriminator to one enum value so that each answer names its own phase.
 */
package com.lantenix.openai.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Review AI operations as exported for Responses mode: each profile's schema is the strict JSON
 * Schema of the class its answer is decoded into.
 */
object ReviewAiProfiles {
    /**
     * Every profile uses this model. OpenAiHttpFailuresTest shows that a reviewResponsesModel
     * configured on OpenAiService replaces it in the sent request.
     */
    private const val MODEL = "gpt-4o-mini"

    /**
     * The instructions spell out the same JSON shape that the schema enforces. If one is changed
     * without the other, the prompt and the schema will disagree.
     */
    val trainingPhase1 = ReviewAiProfile(
        operation = "review_training_phase_1",
        model = MODEL,
        instructions = "You learn how a business owner answers customer reviews. The input is JSON with " +
            "userReviews, each with reviewerName, review, rating and the owner's responseDraft. Describe the " +
            "owner's answering patterns (tone, greeting, length, how ratings change the answer) and return JSON " +
            "{\"type\":\"phase_1\",\"foundUserPatterns\":[\"...\"]}.",
        responseFormatName = "review_training_phase_1",
        responseSchema = phaseSchema("phase_1", "foundUserPatterns" to arraySchema(stringSchema())),
    )

    /**
     * Phase 2 has the same answer shape as phase 1; the two are told apart only by the "phase_2"
     * discriminator.
     */
    val trainingPhase2 = ReviewAiProfile(
        operation = "review_training_phase_2",
        model = MODEL,
        instructions = "You refine how a business owner answers customer reviews. The input is JSON with " +
            "lastFoundUserPatterns and selectedTrainingReviews, each a testingReview with the owner's " +
            "clientResponse. Keep the patterns that still hold, add what the responses show, and return JSON " +
            "{\"type\":\"phase_2\",\"foundUserPatterns\":[\"...\"]}.",
        responseFormatName = "review_training_phase_2",
        responseSchema = phaseSchema("phase_2", "foundUserPatterns" to arraySchema(stringSchema())),
    )

    /**
     * Each reply carries the reviewId it answers. ReviewServicesTest expects one reply per review,
     * in input order, even across batches.
     */
    val trainingPhase3 = ReviewAiProfile(
        operation = "review_training_phase_3",
        model = MODEL,
        instructions = "You answer customer reviews as the business owner would. The input is JSON with " +
            "userBehaviorPatterns and reviews, each with reviewId, reviewerName, review and rating. Write one " +
            "reply for every review, following the patterns, and return JSON " +
            "{\"type\":\"phase_3\",\"responses\":[{\"reviewId\":\"...\",\"response\":\"...\"}]} with each reviewId exactly once.",
        responseFormatName = "review_training_phase_3",
        responseSchema = phaseSchema(
            "phase_3",
            "responses" to arraySchema(objectSchema("reviewId" to stringSchema(), "response" to stringSchema())),
        ),
    )

    /**
     * The six list fields are nullable arrays, so the model may send null instead of a list. All
     * fields remain required, because objectSchema puts every property in required.
     */
    val reviewAnalyzer = ReviewAiProfile(
        operation = "review_analyzer",
        model = MODEL,
        instructions = "You analyze customer reviews. The input is JSON with reviews, each with id, review and " +
            "rating. For every review return its id, sentiment (positive, neutral or negative), score and " +
            "confidence from 0 to 1, a one-sentence summary, and the lists highlights, expressions, criticisms, " +
            "suggestions, categoryBreakdown and emotions, or null where there is nothing. Return JSON " +
            "{\"reviews\":[...]} with each id exactly once.",
        responseFormatName = "review_analyzer",
        responseSchema = objectSchema(
            "reviews" to arraySchema(
                objectSchema(
                    "id" to stringSchema(),
                    "sentiment" to stringSchema(),
                    "score" to numberSchema(),
                    "confidence" to numberSchema(),
                    "summary" to stringSchema(),
                    "highlights" to arraySchema(stringSchema(), nullable = true),
                    "expressions" to arraySchema(stringSchema(), nullable = true),
                    "criticisms" to arraySchema(stringSchema(), nullable = true),
                    "suggestions" to arraySchema(stringSchema(), nullable = true),
                    "categoryBreakdown" to arraySchema(stringSchema(), nullable = true),
                    "emotions" to arraySchema(stringSchema(), nullable = true),
                ),
            ),
        ),
    )

    /**
     * Every sentiment gets a string even when it has no comments. The instructions ask for an
     * empty string then, as in ReviewServicesTest, where neutral is "".
     */
    val summarySentiment = ReviewAiProfile(
        operation = "review_summary_sentiment",
        model = MODEL,
        instructions = "You summarize what customers say. The input is JSON with a language and content holding " +
            "the negative, neutral and positive comments, each as highlights, criticisms, expressions and " +
            "emotions. Write one short summary a sentiment, in that language, empty where it has no comments, " +
            "and return JSON {\"summaries\":{\"negative\":\"...\",\"neutral\":\"...\",\"positive\":\"...\"}}.",
        responseFormatName = "review_summary_sentiment",
        responseSchema = objectSchema(
            "summaries" to objectSchema(
                "negative" to stringSchema(),
                "neutral" to stringSchema(),
                "positive" to stringSchema(),
            ),
        ),
    )

    /**
     * Holds the five profiles in declaration order. A new profile is not included unless it is
     * added here.
     */
    val all = listOf(trainingPhase1, trainingPhase2, trainingPhase3, reviewAnalyzer, summarySentiment)

    /** A training answer: the phase's type discriminator and its one field. */
    private fun phaseSchema(type: String, field: Pair<String, JsonElement>): JsonObject = objectSchema(
        "type" to buildJsonObject {
            // "type" is a string restricted to a single value, so phaseSchema("phase_2", ...)
            // accepts only "phase_2".
            put("type", "string")
            put("enum", JsonArray(listOf(JsonPrimitive(type))))
        },
        field,
    )

    /** A strict object: every property required and no other property allowed. */
    private fun objectSchema(vararg properties: Pair<String, JsonElement>): JsonObject = buildJsonObject {
        // For example, objectSchema("id" to stringSchema()) gives
        // {"type":"object","properties":{"id":{"type":"string"}},"required":["id"],"additionalProperties":false}.
        put("type", "object")
        put("properties", JsonObject(properties.toMap()))
        // required follows the order the pairs are given in. A repeated name would collapse to its
        // last schema in properties but would still appear twice here.
        put("required", JsonArray(properties.map { JsonPrimitive(it.first) }))
        put("additionalProperties", false)
    }

    private fun arraySchema(items: JsonElement, nullable: Boolean = false): JsonObject = buildJsonObject {
        // A nullable array is written as the type union ["array","null"]; a non-nullable one stays
        // the single string "array".
        put("type", if (nullable) JsonArray(listOf(JsonPrimitive("array"), JsonPrimitive("null"))) else JsonPrimitive("array"))
        put("items", items)
    }

    /**
     * Leaf schemas carry only a type and set no length or range limits. Score and confidence are
     * bounded only by the "0 to 1" wording in the instructions.
     */
    private fun stringSchema(): JsonObject = buildJsonObject { put("type", "string") }

    private fun numberSchema(): JsonObject = buildJsonObject { put("type", "number") }
}
