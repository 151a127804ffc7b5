/*
 * Decodes a training reply into one of three phase shapes; kotlinx.serialization picks the
 * subclass from the discriminator value given by each SerialName.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class TrainingOpenAiResponse {

    @Serializable
    @SerialName("phase_1")
    data class Phase1(
        val foundUserPatterns: List<String>
    ) : TrainingOpenAiResponse()

    /**
     * Phase2 has the same field as Phase1, so only the discriminator value tells them apart.
     */
    @Serializable
    @SerialName("phase_2")
    data class Phase2(
        val foundUserPatterns: List<String>,
    ) : TrainingOpenAiResponse()

    @Serializable
    @SerialName("phase_3")
    data class Phase3(
        val responses: List<TrainingResponseReviewAi>
    ) : TrainingOpenAiResponse()
}
