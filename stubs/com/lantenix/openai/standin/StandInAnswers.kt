// Stand-in for what OpenAI's models answer, for tests and the example: no model runs; each answer
// is computed from the JSON that the library sends, by its shape.
package com.lantenix.openai.standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object StandInAnswers {

    /** The answer to a text the library sent, or null where the stand-in has none. */
    fun answer(text: String): JsonElement? =
        runCatching { Json.parseToJsonElement(text) }.getOrNull()?.let(::answer)

    /** The answer to a JSON input, or null where the stand-in has none. */
    fun answer(input: JsonElement): JsonElement? = when {
        input is JsonArray -> devicePartsAnswer(input)
        input !is JsonObject -> null
        input.string("type") == "phase_1" -> phase1(input)
        input.string("type") == "phase_2" -> phase2(input)
        input.string("type") == "phase_3" -> phase3(input)
        input["reviews"] is JsonArray -> analyzeReviews(input.array("reviews"))
        input["language"] != null && input["content"] is JsonObject -> summaries(input["content"]!!.jsonObject)
        input["images"] is JsonArray -> deviceAnswer(input.array("images").map { it.string("type").orEmpty() to it.string("url").orEmpty() })
        else -> null
    }

    private fun phase1(input: JsonObject) = buildJsonObject {
        put("type", "phase_1")
        put("foundUserPatterns", strings(input.array("userReviews").map { review ->
            val draft = review.string("responseDraft")
            if (draft == null) "Leaves ${review.int("rating")}-star reviews unanswered."
            else "Answers ${review.int("rating")}-star reviews like: \"$draft\""
        }))
    }

    private fun phase2(input: JsonObject) = buildJsonObject {
        put("type", "phase_2")
        put("foundUserPatterns", strings(input.array("lastFoundUserPatterns").map { it.jsonPrimitive.content } +
            input.array("selectedTrainingReviews").map {
                "When a review says \"${it.string("testingReview")}\", answers like: \"${it.string("clientResponse")}\""
            }))
    }

    private fun phase3(input: JsonObject): JsonElement? {
        val reviews = input.array("reviews")
        if (reviews.any { it.string("review").isNullOrBlank() }) return null
        val patterns = input.array("userBehaviorPatterns").joinToString(" ") { it.jsonPrimitive.content }
        return buildJsonObject {
            put("type", "phase_3")
            put("responses", JsonArray(reviews.map { review ->
                val rating = review.int("rating")
                val thanks = if (rating >= 4) "Thank you for the $rating stars!" else "We are sorry that your visit earned $rating stars."
                buildJsonObject {
                    put("reviewId", review.string("reviewId"))
                    put("response", "Dear ${review.string("reviewerName")}, $thanks $patterns".trim())
                }
            }))
        }
    }

    private fun analyzeReviews(reviews: List<JsonElement>) = buildJsonObject {
        put("reviews", JsonArray(reviews.map { review ->
            val rating = review.string("rating")?.toDoubleOrNull() ?: 3.0
            buildJsonObject {
                put("id", review.string("id"))
                put("sentiment", if (rating >= 4) "positive" else if (rating >= 3) "neutral" else "negative")
                put("score", rating / 5)
                put("confidence", 0.5 + kotlin.math.abs(rating - 3) / 4)
                put("summary", review.string("review").orEmpty().substringBefore('.').trim() + ".")
            }
        }))
    }

    private fun summaries(content: JsonObject) = buildJsonObject {
        put("summaries", buildJsonObject {
            for (bucket in listOf("negative", "neutral", "positive")) {
                val comments = content[bucket]?.jsonObject?.values.orEmpty().flatMap { it.jsonArray }.map { it.jsonPrimitive.content }
                put(bucket, if (comments.isEmpty()) "" else "Customers mention ${comments.joinToString(", ")}.")
            }
        })
    }

    /** Content parts: a `Type Image: X` text labels the image_url part that follows it. */
    private fun devicePartsAnswer(parts: JsonArray): JsonElement? {
        var label = ""
        val images = mutableListOf<Pair<String, String>>()
        for (part in parts) {
            when (part.string("type")) {
                "text" -> label = part.string("text").orEmpty().substringAfter("Type Image:").trim()
                "image_url" -> images += label to (part.jsonObject["image_url"]?.string("url") ?: part.string("url")).orEmpty()
                else -> return null
            }
        }
        return deviceAnswer(images)
    }

    private fun deviceAnswer(images: List<Pair<String, String>>) = buildJsonObject {
        put("front", side("front", images.filter { it.first.startsWith("FRONT") }))
        put("back", side("back", images.filter { it.first.startsWith("BACK") }))
    }

    private fun side(name: String, images: List<Pair<String, String>>): JsonElement {
        if (images.isEmpty()) return JsonNull
        val statuses = images.map { (label, url) ->
            val lower = url.lowercase()
            // Damage is judged from words in the image URL, so a URL containing "crack" gives
            // BROKEN, where a model would look at the picture itself.
            label to when {
                "broken" in lower || "crack" in lower -> "BROKEN"
                "scratch" in lower || "defect" in lower -> "DEFECTIVE"
                else -> "CORRECT"
            }
        }
        val damaged = statuses.filter { it.second != "CORRECT" }
        return buildJsonObject {
            put("deviceStatus", listOf("BROKEN", "DEFECTIVE").firstOrNull { status -> damaged.any { it.second == status } } ?: "CORRECT")
            put("damagedParts", strings(damaged.map { it.first.lowercase().replace('_', ' ') }))
            put("reason", if (damaged.isEmpty()) "The $name shows no visible damage."
                else damaged.joinToString(" ") { (label, status) -> "The $label image shows the part ${status.lowercase()}." })
            put("damagedImages", strings(damaged.map { it.first }))
        }
    }

    private fun strings(values: List<String>) = JsonArray(values.map(::JsonPrimitive))

    private fun JsonElement.string(key: String): String? = (this as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull

    private fun JsonElement.int(key: String): Int = (this as? JsonObject)?.get(key)?.jsonPrimitive?.intOrNull ?: 0

    private fun JsonElement.array(key: String): List<JsonElement> = (this as? JsonObject)?.get(key) as? JsonArray ?: emptyList()
}
