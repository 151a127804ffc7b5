/*
 * Models the three training-phase request payloads as one sealed hierarchy, so
 * kotlinx.serialization tags each encoded object with its phase name.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class TrainingOpenAiRequest {

    /**
     * The empty-list default lets a Phase1 decode even when userReviews is absent.
     */
    @Serializable
    @SerialName("phase_1")
    data class Phase1(
        val userReviews: List<ReviewAi> = emptyList()
    ) : TrainingOpenAiRequest()

    /**
     * Phase2 and Phase3 have no defaults, so every field must be present to decode.
     */
    @Serializable
    @SerialName("phase_2")
    data class Phase2(
        val lastFoundUserPatterns: List<String>,
        val selectedTrainingReviews: List<SelectedTrainingReviewAi>,
    ) : TrainingOpenAiRequest()

    @Serializable
    @SerialName("phase_3")
    data class Phase3(
        val userBehaviorPatterns: List<String>,
        val reviews: List<ReviewAi>,
    ) : TrainingOpenAiRequest()
}
